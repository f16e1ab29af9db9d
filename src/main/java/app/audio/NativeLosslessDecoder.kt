package app.audio

import com.pridenex.LosslessDecoder
import java.io.Closeable

/** An APE or WavPack file opened in the native decoder; [close] frees it and zeroes [handle]. */
class NativeLosslessDecoder(var handle: Long) : Closeable {
    /** The stream as nativeInfo reports it: sample rate, channels, bits per sample, length in frames. */
    val info: Info = LongArray(4).let { LosslessDecoder.nativeInfo(handle, it); Info(it[1].toInt(), it[3]) }

    class Info(val channels: Int, val totalFrames: Long)

    override fun close() {
        if (handle != 0L) LosslessDecoder.nativeRelease(handle)
        handle = 0L
    }
}
