package app.audio

import java.io.InputStream

/**
 * Reads interleaved DSD frames (a byte of 1-bit samples per channel, as DFF stores them) from a
 * stream and splits them into a left and a right channel. Seeking re-opens the stream through [opener].
 */
class DffSource(
    private val opener: NativeDecoderCall,
    stream: InputStream?,
    // Byte offset of the first frame in [stream].
    private val dataOffset: Long,
    dataLength: Long,
    override val channels: Int,
    override val sampleRate: Int,
) : DsdSource {
    private var stream: InputStream? = stream

    // Frames in the data, one byte per channel.
    val frameCount: Long =
        dataLength / channels.coerceAtLeast(1)
    override val length: Long get() = frameCount

    override var position: Long = 0L
        private set

    private val buffer = ByteArray(channels * 4096)

    override fun seek(frame: Long): Long {
        // Seeking to frameCount is allowed and leaves nothing to read.
        val target = frame.coerceIn(0, frameCount)
        try {
            stream?.close()
        } catch (ignored: Exception) {}

        // Example: stereo frame 100 with dataOffset 44 starts at byte 244. If opener returns null,
        // later reads return 0.
        stream = opener.openStream()?.also { StreamUtil.skipFully(it, dataOffset + target * channels) }
        position = target
        return target
    }

    override fun read(left: ByteArray, right: ByteArray, maxFrames: Int): Int {
        // After close or a failed reopen there is no stream, so reads return 0.
        val inputStream = stream ?: return 0
        val wanted = minOf(
            maxFrames.toLong(),
            frameCount - position,
            // Never more than the buffer holds.
            (buffer.size / channels).toLong(),
        ).toInt()
        if (wanted <= 0) return 0

        // Whole frames only.
        val got = StreamUtil.readUpTo(inputStream, buffer, wanted * channels) / channels
        // The division drops a trailing partial frame. For example, 5 bytes read in stereo give 2
        // frames, and the last byte is not kept.
        for (f in 0 until got) {
            val src = f * channels
            left[f] = buffer[src]
            // A mono source gives the same sample to both channels.
            right[f] = if (channels >= 2) buffer[src + 1] else buffer[src]
        }
        position += got.toLong()
        return got
    }

    override fun close() {
        try {
            stream?.close()
        } catch (ignored: Exception) {}
        stream = null
    }

}
