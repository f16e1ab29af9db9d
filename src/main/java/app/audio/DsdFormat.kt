package app.audio

import java.io.InputStream
import java.nio.ByteBuffer

/**
 * A DFF (DSDIFF) file's header: the DSD bit rate of each channel, the channel count, and where its
 * sound data lies: a "DSD " chunk of raw samples (one byte of each channel in turn, first sample in
 * the highest bit), or a "DST " chunk of DST frames ([frameCount] of them, [frameRate] a second;
 * the data then starts after its "FRTE" chunk).
 */
class DsdFormat(
    val sampleRate: Int,
    val channels: Int,
    val compressed: Boolean,
    val dataOffset: Long,
    val dataSize: Long,
    val frameCount: Long,
    val frameRate: Int,
) {
    companion object {
        /** Reads the header from [stream]'s start, leaving it at [dataOffset]; null when it is no DFF with sound data. */
        fun read(stream: InputStream): DsdFormat? {
            val head = ByteArray(16)
            if (StreamUtil.readUpTo(stream, head, 16) != 16 || String(head, 0, 4, Charsets.ISO_8859_1) != "FRM8" ||
                String(head, 12, 4, Charsets.ISO_8859_1) != "DSD ") return null
            var pos = 16L
            var rate = 0
            var channels = 0
            val chunk = ByteArray(12)
            while (StreamUtil.readUpTo(stream, chunk, 12) == 12) {
                val id = String(chunk, 0, 4, Charsets.ISO_8859_1)
                val size = ByteBuffer.wrap(chunk, 4, 8).long
                if (size < 0) return null
                pos += 12
                when (id) {
                    // The sound properties: "SND ", then chunks of their own (rate, channels, ...).
                    "PROP" -> {
                        val prop = ByteArray(size.toInt().coerceAtMost(65536))
                        if (StreamUtil.readUpTo(stream, prop, prop.size) != prop.size) return null
                        StreamUtil.skipFully(stream, size - prop.size + (size and 1))
                        val b = ByteBuffer.wrap(prop)
                        var at = 4
                        while (at + 12 <= prop.size) {
                            val sub = String(prop, at, 4, Charsets.ISO_8859_1)
                            val subSize = b.getLong(at + 4)
                            if (subSize < 0 || subSize > prop.size) break
                            if (sub == "FS  " && subSize >= 4) rate = b.getInt(at + 12)
                            if (sub == "CHNL" && subSize >= 2) channels = b.getShort(at + 12).toInt()
                            at += 12 + (subSize + (subSize and 1)).toInt()
                        }
                    }
                    "DSD " -> return DsdFormat(rate, channels, false, pos, size, 0, 0)
                    // "FRTE" opens a "DST " chunk: the frame count and the frames a second.
                    "DST " -> {
                        val frte = ByteArray(18)
                        if (StreamUtil.readUpTo(stream, frte, 18) != 18 || String(frte, 0, 4, Charsets.ISO_8859_1) != "FRTE") return null
                        val frames = ByteBuffer.wrap(frte).getInt(12).toLong() and 0xFFFFFFFFL
                        return DsdFormat(rate, channels, true, pos + 18, size - 18, frames,
                            ByteBuffer.wrap(frte).getShort(16).toInt()).takeIf { it.frameRate > 0 }
                    }
                    else -> StreamUtil.skipFully(stream, size + (size and 1))
                }
                pos += size + (size and 1)
            }
            return null
        }
    }
}
