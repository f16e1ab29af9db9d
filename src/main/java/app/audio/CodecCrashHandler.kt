/*
 * Coroutine exception handler for a failed MediaCodec decode. It logs the failure, stops and
 * releases the codec, closes the reader and any sink the module does not hold, and, only while its
 * generation is current, clears the module's playback state and sends an error event.
 */
package app.audio

import android.media.MediaCodec
import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class CodecCrashHandler(
    private val trackName: String,
    private val codec: MediaCodec,
    private val reader: SeekableStreamReader,
    private val output: AAudioSink?,
    private val module: NativeAudioDecoderModule,
    private val generation: Long,
    private val sourceId: String,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("NativeAudioDecoder", "FLAC decode crashed: ${exception.message}", exception)
        AudioReport.log("NativeAudioDecoder", "$trackName: decode failed: ${exception.javaClass.simpleName}: ${exception.message}")
        // Stop and release are each guarded, so a codec in a bad state still lets the remaining
        // cleanup run.
        try { codec.stop() } catch (ignored: Exception) {}
        try { codec.release() } catch (ignored: Exception) {}
        reader.closeStream()
        // A sink already held by the module as streamOutput is left open.
        if (output != null && module.streamOutput !== output) {
            output.close()
        }
        // A different generation means newer playback owns the module state, so it is left
        // untouched.
        if (generation == module.playbackGeneration.get()) {
            module.isPlaying = false
            module.stopProgressReporting()
            module.releaseWakeLock()
            module.sendStateEvent("error", track = sourceId, message = exception.message)
        }
    }
}
