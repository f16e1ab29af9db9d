package source

import java.io.Closeable

/** A whole file held in memory, read at any position (the ASF demuxer reads its packets from it). */
class ByteArraySource(val data: ByteArray) : Closeable {
    // Returns -1 past the end and otherwise copies the smallest of the request, the bytes
    // remaining and the buffer length.
    fun read(position: Long, buffer: ByteArray, length: Int): Int =
        if (position >= data.size) -1
        else {
            val copied = minOf(length, data.size - position.toInt(), buffer.size)
            data.copyInto(buffer, 0, position.toInt(), position.toInt() + copied)
            copied
        }

    override fun close() {}
}
