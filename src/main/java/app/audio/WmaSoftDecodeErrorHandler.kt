/*
 * Handles an uncaught exception from a WMA soft-decode coroutine. It logs the error, frees the
 * native decoder and closes the demuxer, and it marks the module stopped and sends an "error"
 * state event only while playback is still on the same generation. It plugs into a coroutine
 * context as the CoroutineExceptionHandler element.
 */
package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import com.pridenex.WmaSoftDecoder
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class WmaSoftDecodeErrorHandler(
    private val nativeHandle: Long,
    private val demuxer: AsfDemuxer,
    private val expectedGeneration: Long,
    private val module: NativeAudioDecoderModule,
    private val sourceUri: String?,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("NativeAudioDecoder", "WMA soft decode crashed: ${exception.message}", exception)
        AudioReport.log("NativeAudioDecoder", "WMA soft: decode failed: ${exception.javaClass.simpleName}: ${exception.message}")
        // Failures from nativeRelease are swallowed so that demuxer.close still runs.
        try { WmaSoftDecoder.nativeRelease(nativeHandle) } catch (_: Exception) {}
        demuxer.close()
        // A crash from an older generation still frees its own resources, but it cannot stop or
        // report an error on playback that has since restarted.
        if (expectedGeneration == module.playbackGeneration.get()) {
            module.isPlaying = false
            module.stopProgressReporting()
            module.releaseWakeLock()
            module.sendStateEvent("error", sourceUri, exception.message)
        }
    }
}
