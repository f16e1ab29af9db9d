package io.github.anilbeesetti.nextlib.media3ext.ffdecoder

import android.media.AudioFormat
import android.media.MediaFormat
import androidx.media3.decoder.DecoderException
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoder
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import java.nio.ByteOrder

/**
 * Stand-in for the app's wrapper of nextlib's FFmpeg audio decoder (nextlib is not served and
 * its FFmpeg engine is native code). No codec is rebuilt: the decoder behind it ([simpleDecoder], a Media3
 * SimpleDecoder as nextlib's is) takes only what needs none, little-endian PCM (audio/raw, 8 to 32
 * bits or float), and a track in any other format is refused when the wrapper is made. Its output
 * is float samples, as nextlib's.
 */
class FfmpegDecoder(format: MediaFormat) {
    private val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    private val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    private val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) format.getInteger(MediaFormat.KEY_PCM_ENCODING)
        else AudioFormat.ENCODING_PCM_16BIT
    private val width = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_16BIT -> 2
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> 0
    }

    init {
        require(format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_RAW && width > 0 && channels > 0) {
            "the stand-in FFmpeg decoder has no decoder for ${format.getString(MediaFormat.KEY_MIME)}"
        }
    }

    /** The decoder: each input buffer of PCM becomes one output buffer of floats (SimpleDecoder fills the arrays). */
    @Suppress("UNCHECKED_CAST")
    val simpleDecoder = object : SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>(
        arrayOfNulls<DecoderInputBuffer>(4) as Array<DecoderInputBuffer>,
        arrayOfNulls<SimpleDecoderOutputBuffer>(4) as Array<SimpleDecoderOutputBuffer>) {
        override fun getName() = "stand-in FFmpeg PCM decoder"
        override fun createInputBuffer() = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
        override fun createOutputBuffer() = SimpleDecoderOutputBuffer { releaseOutputBuffer(it) }
        override fun createUnexpectedDecodeException(error: Throwable) = DecoderException("decode failed", error)
        override fun decode(input: DecoderInputBuffer, output: SimpleDecoderOutputBuffer, reset: Boolean): DecoderException? {
            val data = input.data!!.order(ByteOrder.LITTLE_ENDIAN)
            val count = data.remaining() / width
            val out = output.init(input.timeUs, count * 4).order(ByteOrder.nativeOrder())
            for (i in 0 until count) {
                val p = data.position() + i * width
                out.putFloat(when {
                    encoding == AudioFormat.ENCODING_PCM_FLOAT -> data.getFloat(p)
                    width == 1 -> ((data.get(p).toInt() and 0xFF) - 128) / 128f
                    width == 2 -> data.getShort(p) / 32768f
                    width == 3 -> ((data.get(p).toInt() and 0xFF) or (data.get(p + 1).toInt() and 0xFF shl 8) or
                        (data.get(p + 2).toInt() shl 16)) / 8388608f
                    else -> data.getInt(p) / 2147483648f
                })
            }
            out.flip()
            return null
        }
    }

    /** The samples of the last output that [readOutput] took. */
    var samples = FloatArray(0)

    /** The time of that output, in microseconds. */
    var timeUs = 0L

    /** Channel count. */
    fun channelCount() = channels

    /** Sample rate. */
    fun sampleRate() = rate

    /** Takes the next decoded output into [samples]: its sample count, 0 when none is ready, -1 at the end of the stream. */
    fun readOutput(): Int {
        val output = simpleDecoder.dequeueOutputBuffer() ?: return 0
        try {
            if (output.isEndOfStream) return -1
            val floats = output.data!!.asFloatBuffer()
            if (samples.size < floats.remaining()) samples = FloatArray(floats.remaining())
            val count = floats.remaining()
            floats.get(samples, 0, count)
            timeUs = output.timeUs
            return count
        } finally {
            output.release()
        }
    }

    /** Releases the decoder. */
    fun release() = simpleDecoder.release()
}
