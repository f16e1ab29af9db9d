package app.audio

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads WAV and AIFF headers for the in-process waveform scan and the raw PCM player. */
object HeaderReader {
    /** [value] in at least two digits, as in a lyric line's "[01:23.46]". */
    fun twoDigits(value: Long): String = value.toString().padStart(2, '0')

    /**
     * The layout of a RIFF or RF64 WAVE file, or null when it is not one or has no fmt chunk
     * before its data chunk. WAVE_FORMAT_EXTENSIBLE gives its sub-format's tag (1 PCM, 3 float).
     * The data size is clamped to the file, and is -1 when the header leaves it unknown
     * (0xFFFFFFFF with no ds64 chunk).
     */
    fun readWavInfo(stream: FileInputStream, size: Long): Layout? {
        val head = ByteArray(12)
        if (LyricsExtractor.readFully(stream, 0L, head, head.size) < 12) return null
        val form = String(head, 0, 4, Charsets.ISO_8859_1)
        if (form != "RIFF" && form != "RF64" || String(head, 8, 4, Charsets.ISO_8859_1) != "WAVE") return null
        var fmt: ByteBuffer? = null
        var ds64DataSize = -1L
        val chunk = ByteArray(8)
        var pos = 12L
        while (pos + 8 <= size) {
            if (LyricsExtractor.readFully(stream, pos, chunk, chunk.size) < 8) return null
            val id = String(chunk, 0, 4, Charsets.ISO_8859_1)
            val len = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4).toLong() and 0xFFFFFFFFL
            when (id) {
                // ds64 holds the RIFF size, then the data size.
                "ds64" -> {
                    val b = ByteArray(16)
                    if (LyricsExtractor.readFully(stream, pos + 8, b, b.size) == 16) ds64DataSize = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong(8)
                }
                "fmt " -> {
                    val b = ByteArray(40)
                    if (LyricsExtractor.readFully(stream, pos + 8, b, b.size) < 16) return null
                    fmt = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                }
                "data" -> {
                    val f = fmt ?: return null
                    val channels = f.getShort(2).toInt() and 0xFFFF
                    val bits = f.getShort(14).toInt() and 0xFFFF
                    val extensible = (f.getShort(0).toInt() and 0xFFFF) == 0xFFFE && (f.getShort(16).toInt() and 0xFFFF) >= 22
                    val dataOffset = pos + 8
                    val declared = if (len == 0xFFFFFFFFL) ds64DataSize else len
                    val dataSize = if (declared < 0) -1L else minOf(declared, size - dataOffset)
                    val blockAlign = (f.getShort(12).toInt() and 0xFFFF).takeIf { it > 0 } ?: (channels * bits / 8)
                    return Layout(
                        form = form,
                        sampleRate = f.getInt(4),
                        channels = channels,
                        bitsPerSample = bits,
                        declaredBits = if (extensible) (f.getShort(18).toInt() and 0xFFFF).takeIf { it > 0 } ?: bits else bits,
                        audioFormat = if (extensible) f.getShort(24).toInt() and 0xFFFF else f.getShort(0).toInt() and 0xFFFF,
                        bigEndian = false,
                        compression = null,
                        aifc = false,
                        dataOffset = dataOffset,
                        dataSize = dataSize,
                        frames = if (dataSize < 0 || blockAlign <= 0) -1L else dataSize / blockAlign,
                    )
                }
            }
            // Chunks are padded to an even length.
            pos += 8 + len + (len and 1L)
        }
        return null
    }

    /**
     * The layout of an AIFF or AIFF-C file, or null when it is not one, has no COMM chunk before
     * its SSND chunk, or is compressed: AIFF-C is read when its samples are plain PCM ("NONE" and
     * "twos" big-endian, "sowt" little-endian) or big-endian 32-bit float ("fl32"). The data size
     * is clamped to the file.
     */
    fun readAiffInfo(stream: FileInputStream, size: Long): Layout? {
        val head = ByteArray(12)
        if (LyricsExtractor.readFully(stream, 0L, head, head.size) < 12 || String(head, 0, 4, Charsets.ISO_8859_1) != "FORM") return null
        val form = String(head, 8, 4, Charsets.ISO_8859_1)
        if (form != "AIFF" && form != "AIFC") return null
        var comm: ByteArray? = null
        val chunk = ByteArray(8)
        var pos = 12L
        while (pos + 8 <= size) {
            if (LyricsExtractor.readFully(stream, pos, chunk, chunk.size) < 8) return null
            val len = ByteBuffer.wrap(chunk).getInt(4).toLong() and 0xFFFFFFFFL
            when (String(chunk, 0, 4, Charsets.ISO_8859_1)) {
                "COMM" -> comm = ByteArray(22).takeIf { LyricsExtractor.readFully(stream, pos + 8, it, it.size) >= (if (form == "AIFC") 22 else 18) } ?: return null
                "SSND" -> {
                    val c = comm ?: return null
                    val b = ByteBuffer.wrap(c)
                    val offsetField = ByteArray(4)
                    if (LyricsExtractor.readFully(stream, pos + 8, offsetField, offsetField.size) < 4) return null
                    val offset = ByteBuffer.wrap(offsetField).getInt(0).toLong() and 0xFFFFFFFFL
                    val compression = if (form == "AIFC") String(c, 18, 4, Charsets.ISO_8859_1) else null
                    val (audioFormat, bigEndian) = when (compression) {
                        null, "NONE", "twos" -> 1 to true
                        "sowt" -> 1 to false
                        "fl32", "FL32" -> 3 to true
                        else -> return null
                    }
                    val declared = b.getShort(6).toInt()
                    // The rate is an 80-bit extended float: the exponent, then a 64-bit mantissa
                    // whose top bit is the integer bit.
                    val exponent = (b.getShort(8).toInt() and 0x7FFF) - 16383
                    val dataOffset = pos + 16 + offset
                    return Layout(
                        form = form,
                        sampleRate = if (exponent in 0..62) (b.getLong(10) ushr (63 - exponent)).toInt() else 0,
                        channels = b.getShort(0).toInt() and 0xFFFF,
                        bitsPerSample = (declared + 7) / 8 * 8,
                        declaredBits = declared,
                        audioFormat = audioFormat,
                        bigEndian = bigEndian,
                        compression = compression,
                        aifc = form == "AIFC",
                        dataOffset = dataOffset,
                        dataSize = minOf(len - 8 - offset, size - dataOffset),
                        frames = b.getInt(2).toLong() and 0xFFFFFFFFL,
                    )
                }
            }
            pos += 8 + len + (len and 1L)
        }
        return null
    }
}
