package app.audio

import decode.ReadBlock
import java.io.InputStream

/**
 * Reads a byte stream and splits it into FLAC frames by scanning for
 * frame sync codes and validating each candidate frame header.
 */
internal class SeekableStreamReader(
    private val source: () -> InputStream?,
    private val codecInfo: StreamFormat,
) {
    private var inputStream: InputStream? = null
    private var buffer: ByteArray = ByteArray(256 * 1024)
    private var filled: Int = 0
    private var eof: Boolean = false
    private var prevSampleIndex: Long = -1L

    /**
     * byteOffset is used as a byte count to skip from a freshly opened stream. Returns false only
     * when source yields null; a stream shorter than the target simply leaves the reader at end of
     * input. The buffer and prevSampleIndex are cleared so the next header search starts fresh.
     */
    fun seek(byteOffset: Long): Boolean {
        closeStream()
        val stream = source() ?: return false
        // Skip byteOffset bytes, reading single bytes when skip() makes no progress
        var remaining = byteOffset
        while (remaining > 0L) {
            val skipped = stream.skip(remaining)
            if (skipped > 0L) {
                remaining -= skipped
                continue
            }
            // skip() may return 0 without being at end, so one byte is read to tell a stall from
            // real end of stream (-1).
            if (stream.read() < 0) break
            remaining -= 1L
        }
        inputStream = stream
        filled = 0
        eof = false
        prevSampleIndex = -1L
        return true
    }

    fun readNextBlock(): ReadBlock? {
        // Bytes before the first valid header are dropped, so the frame always begins at
        // buffer[0].
        val start = findFrameStart(0, prevSampleIndex) ?: return null
        if (start > 0) {
            System.arraycopy(buffer, start, buffer, 0, filled - start)
            filled -= start
        }
        val frame = FlacParser.findFrameHeader(buffer, 0, filled, codecInfo, prevSampleIndex) ?: return null
        val absolute = frame.blockSize + frame.firstSample
        val headerLength = frame.headerLength

        // The next search starts frame.headerLength bytes in. If no later header is found, everything
        // buffered becomes this frame.
        val next = findFrameStart(headerLength, absolute)
        val taken = next ?: filled
        val data = buffer.copyOfRange(0, taken)
        if (taken > 0) {
            System.arraycopy(buffer, taken, buffer, 0, filled - taken)
            filled -= taken
        }
        prevSampleIndex = absolute
        val block = ReadBlock()
        block.data = data
        block.size = taken
        block.frame = frame.firstSample
        return block
    }

    private fun findFrameStart(from: Int, afterIndex: Long): Int? {
        var i = from
        while (true) {
            val lookaheadEnd = i + 24
            // Reads only when fewer than 24 bytes remain past i, topping up to 64 KiB past i.
            // Growth at least doubles the buffer.
            if (lookaheadEnd > filled && !eof) {
                val needed = i + 65536
                // Read more data
                val stream = inputStream
                if (stream == null) {
                    // A null stream counts as end of input, and scanning continues over what is
                    // already buffered.
                    eof = true
                    // Don't break out — fall through to check buffer as-is
                } else {
                    if (needed > buffer.size) {
                        buffer = buffer.copyOf(kotlin.math.max(needed, buffer.size * 2))
                    }
                    var read = filled
                    while (read < needed && !eof) {
                        val len = stream.read(buffer, read, buffer.size - read)
                        if (len <= 0) { eof = true; break }
                        read += len
                        filled = read
                    }
                }
            }
            val minHeaderEnd = i + 6
            // Fewer than 6 bytes at i cannot hold a frame header, so no frame start exists.
            if (minHeaderEnd > filled) return null
            val b0 = buffer[i].toInt() and 0xFF
            val b1 = buffer[i + 1].toInt() and 0xFF
            // Matches 0xFFF8 or 0xFFF9, the FLAC frame sync pattern with either blocking-strategy
            // bit. A candidate counts only if its full header also parses.
            if (b0 == 0xFF && (b1 and 0xFE) == 0xF8) {
                val hdrResult = FlacParser.findFrameHeader(buffer, i, filled, codecInfo, afterIndex)
                if (hdrResult != null) return i
            }
            i++
        }
    }

    fun closeStream() {
        // Close errors are ignored because the stream is discarded either way.
        try { inputStream?.close() } catch (_: Exception) {}
        inputStream = null
    }
}
