package app.audio

/** FLAC frame headers, as SeekableStreamReader checks a sync code before it splits the stream there. */
internal object FlacParser {
    private val rates = intArrayOf(0, 88200, 176400, 192000, 8000, 16000, 22050, 24000, 32000, 44100, 48000, 96000)
    private val sampleSizes = intArrayOf(0, 8, 12, 0, 16, 20, 24, 32)

    /**
     * The frame header at [off] (read no further than [limit]) when it is one of [format]'s stream:
     * the sync code, a block size, the stream's rate, channel count and sample size where the header
     * names them, and a matching CRC-8; when [expected] is not negative the frame must also begin at
     * that sample. The header holds the frame's first sample number (firstSample), its block size in
     * samples (blockSize) and the header's length in bytes (headerLength); null for anything else.
     */
    fun findFrameHeader(buf: ByteArray, off: Int, limit: Int, format: StreamFormat, expected: Long): FlacFrameHeader? {
        if (off + 5 > limit || buf[off] != 0xFF.toByte() || (buf[off + 1].toInt() and 0xFE) != 0xF8) return null
        val sizeCode = (buf[off + 2].toInt() shr 4) and 15
        val rateCode = buf[off + 2].toInt() and 15
        val channelCode = (buf[off + 3].toInt() shr 4) and 15
        val bitsCode = (buf[off + 3].toInt() shr 1) and 7
        if (sizeCode == 0 || rateCode == 15 || channelCode > 10 || bitsCode == 3 || buf[off + 3].toInt() and 1 != 0) return null
        if ((if (channelCode < 8) channelCode + 1 else 2) != format.channels) return null
        if (bitsCode != 0 && sampleSizes[bitsCode] != format.bitsPerSample) return null
        // The frame number (fixed block size) or first sample number (variable), coded like UTF-8.
        val lead = buf[off + 4].toInt() and 0xFF
        val ones = Integer.numberOfLeadingZeros(lead.inv() shl 24)
        if (ones == 1 || ones > 7) return null
        val extra = maxOf(ones - 1, 0)
        var p = off + 5
        if (p + extra + (if (sizeCode == 7) 2 else if (sizeCode == 6) 1 else 0) +
            (if (rateCode >= 13) 2 else if (rateCode == 12) 1 else 0) >= limit) return null
        var number = (lead and (0x7F shr ones)).toLong()
        repeat(extra) {
            val b = buf[p++].toInt() and 0xFF
            if (b and 0xC0 != 0x80) return null
            number = (number shl 6) or (b and 0x3F).toLong()
        }
        val blockSize = when (sizeCode) {
            1 -> 192
            in 2..5 -> 576 shl (sizeCode - 2)
            6 -> (buf[p++].toInt() and 0xFF) + 1
            7 -> (u16(buf, p) + 1).also { p += 2 }
            else -> 256 shl (sizeCode - 8)
        }
        val rate = when (rateCode) {
            0 -> format.sampleRate
            12 -> (buf[p++].toInt() and 0xFF) * 1000
            13, 14 -> (u16(buf, p) * (if (rateCode == 14) 10 else 1)).also { p += 2 }
            else -> rates[rateCode]
        }
        if (rate != format.sampleRate) return null
        var crc = 0
        for (i in off until p) {
            crc = crc xor (buf[i].toInt() and 0xFF)
            repeat(8) { crc = (if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1) and 0xFF }
        }
        if (crc != (buf[p].toInt() and 0xFF)) return null
        // A fixed-size stream numbers frames: each but the last holds STREAMINFO's block size, which
        // the codec data ("fLaC" and the STREAMINFO block) carries.
        val codecData = format.codecData
        val nominal = if (codecData != null && codecData.size >= 12) u16(codecData, 10) else blockSize
        val first = if (buf[off + 1].toInt() and 1 != 0) number else number * nominal
        if (expected >= 0 && first != expected) return null
        return FlacFrameHeader().apply { firstSample = first; this.blockSize = blockSize; headerLength = p + 1 - off }
    }

    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) shl 8 or (b[at + 1].toInt() and 0xFF)
}
