/*
 * Turns an uncaught exception in a decode coroutine into logging and playback cleanup. Each branch
 * logs to the system log and to AudioReport and closes the stream currently held in the shared
 * Ref. Then, only when the module's playback generation still equals the one captured at
 * construction, it stops playback, progress reporting and the wake lock and sends an "error" state
 * for the uri. That check keeps a late failure from an older decode from stopping a newer track.
 */
package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import java.io.InputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The shared failure handling of the DSD decode paths (DSF, DFF and DST).
 *
 * Handles the failures of each decoder kind (DFF=0, DSF=1, else DFF/DST).
 */
class DecodeErrorHandler(
    private val stream: Ref.ObjectRef<InputStream>,
    private val generation: Long,
    private val module: NativeAudioDecoderModule,
    private val uri: String,
    private val decoderKind: Int
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, e: Throwable) {
        val tag = "NativeAudioDecoder"
        when (decoderKind) {
            0 -> {
                Log.e(tag, "DFF decode crashed: ${e.message}", e)
                AudioReport.log(tag, "DFF: decode failed: ${e.javaClass.simpleName}: ${e.message}")
                // The stream is read through the Ref when the failure happens, so a stream swapped
                // in after construction is the one closed. A failing close is swallowed so the
                // generation check below still runs.
                try { stream.element.close() } catch (_: Exception) {}
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", uri)
                }
            }
            1 -> {
                Log.e(tag, "DSF decode crashed: ${e.message}", e)
                AudioReport.log(tag, "DSF: decode failed: ${e.javaClass.simpleName}: ${e.message}")
                try { stream.element.close() } catch (_: Exception) {}
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", uri)
                }
            }
            else -> {
                Log.e(tag, "DFF/DST decode crashed: ${e.message}", e)
                AudioReport.log(tag, "DFF/DST: decode failed: ${e.javaClass.simpleName}: ${e.message}")
                try { stream.element.close() } catch (_: Exception) {}
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    // Only this branch passes the exception message along with the error event.
                    module.sendStateEvent("error", uri, e.message)
                }
            }
        }
    }
}
