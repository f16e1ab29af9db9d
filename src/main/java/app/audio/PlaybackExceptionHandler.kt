/*
 * Handles exceptions that escape a playback coroutine. It logs the failure to Log and AudioReport
 * and closes the source. Only while its generation is still current does it mark playback stopped,
 * stop progress reporting, release the wake lock and send an "error" event.
 */
package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registered under the CoroutineExceptionHandler key, so a coroutine context that includes it
 * sends uncaught exceptions to handleException.
 */
class PlaybackExceptionHandler(
    val taskName: String,
    val source: DsdSource,
    val generation: Long,
    val module: NativeAudioDecoderModule,
    val uri: String,
    val kind: Int,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Each value of kind takes the same steps.
        when (kind) {
            0 -> {
                Log.e("NativeAudioDecoder", "${taskName} crashed: ${exception.message}", exception)
                AudioReport.log(
                    "NativeAudioDecoder",
                    "${taskName}: failed: ${exception.javaClass.simpleName}: ${exception.message}"
                )
                // The source is closed even when this playback has been superseded.
                source.close()
                // A stale generation leaves module state alone, so a newer playback is not stopped
                // or sent an error.
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", uri)
                }
                return
            }
            else -> {
                Log.e("NativeAudioDecoder", "${taskName} crashed: ${exception.message}", exception)
                AudioReport.log(
                    "NativeAudioDecoder",
                    "${taskName}: failed: ${exception.javaClass.simpleName}: ${exception.message}"
                )
                source.close()
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", uri)
                }
                return
            }
        }
    }
}
