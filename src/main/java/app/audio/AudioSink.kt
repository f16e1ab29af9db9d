package app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * The DoP test's output: frames of two 24-bit DoP samples, each held in an int (marker, then the two
 * DSD bytes), written in [encoding] (float, packed 24-bit or 32-bit PCM) to an AudioTrack or an
 * AAudio stream.
 */
abstract class AudioSink(encoding: Int) {
    private val writer = SampleWriter(encoding)

    /** Writes [frames] frames of [samples]; the frames taken, negative on an error. */
    fun write(samples: IntArray, frames: Int): Int {
        writer.writePos = 0
        for (i in 0 until frames * 2) {
            val v = samples[i]
            writer.writeSample(v shr 16 and 0xFF, v shr 8 and 0xFF, v and 0xFF)
        }
        return writeFrames(writer.floatBuffer, writer.byteBuffer, frames)
    }

    protected abstract fun writeFrames(floats: FloatArray?, bytes: ByteArray?, frames: Int): Int
    abstract fun start()
    abstract fun path(): String
    abstract fun bufferBytes(): Int
    abstract fun routedDevice(): String
    abstract fun underrunCount(): Int
    abstract fun framesPlayed(): Long
    abstract fun release()
}

/** An AudioTrack of stereo DoP. */
class TrackSink(private val track: AudioTrack) : AudioSink(track.audioFormat) {
    override fun writeFrames(floats: FloatArray?, bytes: ByteArray?, frames: Int): Int =
        if (floats != null) track.write(floats, 0, frames * 2, AudioTrack.WRITE_BLOCKING).let { if (it < 0) it else it / 2 }
        else track.write(bytes!!, 0, frames * 2 * (if (track.audioFormat == AudioFormat.ENCODING_PCM_32BIT) 4 else 3))
            .let { if (it < 0) it else it / (2 * if (track.audioFormat == AudioFormat.ENCODING_PCM_32BIT) 4 else 3) }

    override fun start() = track.play()
    override fun path() = "AudioTrack"
    override fun bufferBytes() = track.bufferSizeInFrames * 2 * when (track.audioFormat) {
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        else -> 4
    }
    override fun routedDevice(): String = track.routedDevice?.let { AudioReport.describeDevice(it) } ?: "no device"
    override fun underrunCount() = track.underrunCount
    override fun framesPlayed() = track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
    override fun release() = track.release()

    companion object {
        /** A stereo track of [rate] Hz in [encoding]; DopException when Android refuses it. */
        fun open(rate: Int, encoding: Int): TrackSink = try {
            TrackSink(AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(encoding).build())
                .setBufferSizeInBytes(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, encoding).coerceAtLeast(0) * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build())
        } catch (e: Exception) {
            throw DopException("Android would not open a $rate Hz ${AudioReport.encodingName(encoding)} track: ${e.message}")
        }
    }
}

/** An AAudio stream of stereo DoP (rates above AudioTrack's 192 kHz). */
class AAudioStreamSink(private val stream: AAudioSink, encoding: Int) : AudioSink(encoding) {
    override fun writeFrames(floats: FloatArray?, bytes: ByteArray?, frames: Int): Int =
        if (floats != null) stream.writeFloats(floats, 0, frames) { AudioSupport.dopTestStopRequested }
        else stream.writeBytes(bytes!!, 0, frames) { AudioSupport.dopTestStopRequested }

    override fun start() { stream.start() }
    override fun path() = "AAudio"
    override fun bufferBytes() = stream.frameBytes * stream.framesPerBuffer
    override fun routedDevice() = "device ${stream.deviceId}"
    override fun underrunCount() = 0
    override fun framesPlayed() = stream.playbackPositionFrames
    override fun release() = stream.close()
}

/** The format that Android's audio hardware runs at; [format] in AAudio's codes (1 16-bit, 2 float, 3 24-bit, 4 32-bit). */
class HardwareFormat(val sampleRate: Int, val channelCount: Int, val format: Int)
