package app.audio

import java.io.InputStream

/** Stream helpers of the DSD sources. */
object StreamUtil {
    /** Each byte with its bits in reverse order: DSF's first-sample-lowest bytes as DoP sends them. */
    val bitReversed = ByteArray(256) { (Integer.reverse(it) ushr 24).toByte() }

    fun skipFully(stream: InputStream, count: Long) {
        var left = count
        while (left > 0) {
            val skipped = stream.skip(left)
            if (skipped > 0) left -= skipped else if (stream.read() < 0) return else left--
        }
    }

    /** Reads until [count] bytes are in or the stream ends; the number read. */
    fun readUpTo(stream: InputStream, buffer: ByteArray, count: Int): Int {
        var done = 0
        while (done < count) {
            val n = stream.read(buffer, done, count - done)
            if (n < 0) break
            done += n
        }
        return done
    }
}
