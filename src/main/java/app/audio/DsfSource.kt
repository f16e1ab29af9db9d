/*
 * Serves a DSF file's DSD data as a DsdSource: one blockSize-byte block per channel in turn, each
 * byte mapped through StreamUtil.bitReversed. read refills buffer one whole group of blocks at a
 * time and copies from it across calls. seek reopens the stream through opener and moves to a
 * block boundary. Both share buffer, bufferOffset, bufferLimit and position.
 */
package app.audio

import java.io.InputStream

internal class DsfSource(
    private val opener: NativeDecoderCall,
    private var stream: InputStream?,
    private val dataOffset: Long,
    dataLength: Long,
    private val blockSize: Int,
    override val channels: Int,
    override val bitsPerSample: Int,
    sampleCount: Long,
) : DsdSource {
    private val buffer = ByteArray(blockSize * channels)
    private var bufferLimit = 0
    private var bufferOffset = 0

    /**
     * Bytes per channel are sampleCount rounded up to whole bytes, capped by the data's size: 1001
     * samples give 126.
     */
    override val length: Long = minOf(
        (sampleCount + 7) / 8,
        dataLength / channels.coerceAtLeast(1),
    )

    override var position: Long = 0
        private set

    override fun close() {
        try {
            stream?.close()
        } catch (_: Exception) {
        }
        stream = null
    }

    override fun seek(frame: Long): Long {
        val clamped = frame.coerceIn(0, length)
        // Seeks land on a block start: with blockSize 4096, frame 10000 goes to block 2 and
        // returns position 8192.
        val newBlock = clamped / blockSize
        try {
            stream?.close()
        } catch (_: Exception) {
        }
        val reopened = opener.openStream()
        reopened?.let { StreamUtil.skipFully(it, dataOffset + newBlock * blockSize * channels) }
        stream = reopened
        bufferLimit = 0
        bufferOffset = 0
        position = newBlock * blockSize
        return position
    }

    override fun read(left: ByteArray, right: ByteArray, count: Int): Int {
        var framesRead = 0
        while (framesRead < count && position < length) {
            val table = StreamUtil.bitReversed
            if (bufferOffset >= bufferLimit) {
                val activeStream = stream
                // A short group read or a missing stream ends the read, so a partial group at the
                // end is dropped.
                if (activeStream == null || StreamUtil.readUpTo(activeStream, buffer, buffer.size) < buffer.size) break
                bufferLimit = blockSize
                bufferOffset = 0
            }
            val framesToCopy = minOf(
                (count - framesRead).toLong(),
                minOf((bufferLimit - bufferOffset).toLong(), length - position),
            ).toInt()
            for (i in 0 until framesToCopy) {
                left[framesRead + i] = table[buffer[bufferOffset + i].toInt() and 0xFF]
                right[framesRead + i] = if (channels >= 2) {
                    // The second channel's block follows the first in buffer; channels beyond two
                    // are never read.
                    table[buffer[bufferOffset + blockSize + i].toInt() and 0xFF]
                } else {
                    left[framesRead + i]
                }
            }
            framesRead += framesToCopy
            bufferOffset += framesToCopy
            position += framesToCopy
        }
        return framesRead
    }
}
