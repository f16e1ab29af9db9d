package app.audio

import java.io.FileInputStream
import media.AtomRange

/**
 * The value of an MP4 `----` item, read from the open file when it is wanted: [len] bytes of UTF-8
 * after the 8 type and locale bytes of the data atom at [range].
 */
class FreeformTagValue(private val len: Int, private val stream: FileInputStream, private val range: AtomRange) {
    override fun toString(): String {
        val buf = ByteArray(len)
        val channel = stream.channel
        channel.position(range.start + 8)
        var read = 0
        while (read < len) {
            val n = stream.read(buf, read, len - read)
            if (n <= 0) break
            read += n
        }
        return String(buf, 0, read, Charsets.UTF_8)
    }
}
