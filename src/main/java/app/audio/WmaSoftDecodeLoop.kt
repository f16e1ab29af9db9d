package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import com.pridenex.WmaSoftDecoder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * WMA decoded in software where the device has no WMA codec: each ASF payload through the native
 * decoder [handle] (WmaSoftDecoder, driven as WaveformModule drives it) into float PCM, through the
 * track's EQ to the output, until the payloads run out, playback stops or a newer one takes over.
 * A failure is thrown to WmaSoftDecodeErrorHandler, which frees the decoder and the demuxer; any
 * other end frees them here.
 */
internal suspend fun NativeAudioDecoderModule.wmaSoftDecodeLoop(
    trackId: String, params: WmaStreamInfo, generation: Long, source: AsfDemuxer, handle: Long,
) {
    enterAudioThreadPriority()
    val processor = trackProcessor(trackId)
    processor.setFormat(params.sampleRate, params.channels)
    val pcm = FloatArray(65536)
    var framesWritten = 0L
    // Frames since the last seek, for the tap and the drain.
    var framePosition = 0L
    try {
        while (currentCoroutineContext().isActive && generation == playbackGeneration.get() && isPlaying) {
            if (isPaused) { delay(100); continue }
            val seekSeconds = pendingSeekSeconds
            if (seekSeconds >= 0) {
                pendingSeekSeconds = -1.0
                currentPosition = source.seekTo(seekSeconds)
                WmaSoftDecoder.nativeFlush(handle)
                processor.resetState()
                flushTrackForSeek()
                framePosition = 0
                continue
            }
            val sample = source.nextSample() ?: break
            val count = WmaSoftDecoder.nativeDecode(handle, sample.data, sample.data.size, pcm)
            if (count < 0) throw IOException("the WMA decoder failed at ${sample.timeUs / 1000} ms ($count)")
            if (count == 0) continue
            processor.processFloat(pcm, count)
            tapFloat(pcm, count, params.channels, params.sampleRate, framePosition)
            if (writeOut(pcm, 0, count, generation) < 0) break
            framesWritten += count / params.channels
            framePosition += count / params.channels
            currentPosition = sample.timeUs / 1_000_000.0
        }
    } catch (e: Throwable) {
        // A cancelled loop frees its decoder here; the error handler frees it after a failure.
        if (e is CancellationException) {
            WmaSoftDecoder.nativeRelease(handle)
            source.close()
        }
        throw e
    }
    WmaSoftDecoder.nativeRelease(handle)
    source.close()

    // A newer playback owns the module's state.
    if (generation != playbackGeneration.get()) {
        Log.d("NativeAudioDecoder", "WMA software decode superseded — exiting silently")
        return
    }
    val wasPlaying = isPlaying
    isPlaying = false
    if (!wasPlaying) return
    stopProgressReporting()
    if (framesWritten == 0L) {
        sendStateEvent("error", trackId, "the WMA decoder produced no audio")
    } else if (!carryOn(generation, trackId)) {
        drainOutput(generation, framePosition)
        sendStateEvent("ended", trackId)
    }
    if (!isPlaying) releaseWakeLock()
}
