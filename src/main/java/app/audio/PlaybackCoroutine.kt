/*
 * Starts playback of one file for the JavaScript side and settles its promise. It stops whatever
 * is playing, takes a new generation number and marks the module as playing, paused if asked. It
 * then works out the format and hands the file to dispatch. Any failure rejects the promise.
 */
package app.audio

import app.activity.DiagLog
import com.pridenex.NativeAudioDecoderModule
import java.util.concurrent.CancellationException

suspend fun playbackCoroutine(
    module: NativeAudioDecoderModule,
    filePath: String,
    startPaused: Boolean,
    exactEncoding: String,
    promise: com.facebook.react.bridge.Promise
) {
    module.stop()
    // Every later reset checks this number, so a newer play call that raised it keeps its own
    // state.
    val generation = module.playbackGeneration.incrementAndGet()

    try {
        module.currentUri = filePath
        module.isPlaying = true
        module.isPaused = startPaused

        if (!startPaused) {
            // A paused start takes no wake lock.
            module.acquireWakeLock()
        }

        val format = module.formatOf(filePath, exactEncoding)
        if (format == null) {
            if (generation == module.playbackGeneration.get()) {
                module.isPlaying = false
                module.isPaused = false
                module.currentUri = null
                module.releaseWakeLock()
            }
            promise.reject("UNSUPPORTED", "Cannot determine audio format for: $filePath")
            return
        }

        android.util.Log.d("NativeAudioDecoder", "Playing format: $format, URI: $filePath")
        DiagLog.log("NativeAudioDecoder", "play: .$format, requested output ${AudioReport.encodingName(module.exactEncoding)}, ${module.fileLabel(filePath)}")
        val started = module.dispatch(filePath, format, generation)

        if (!started) {
            if (generation == module.playbackGeneration.get()) {
                module.isPlaying = false
                module.isPaused = false
                module.currentUri = null
                module.releaseWakeLock()
            }
            promise.reject("UNSUPPORTED", "Format not supported: $format")
            return
        }

        // Resolves as soon as dispatch reports a start, with true.
        promise.resolve(true)
    } catch (e: Exception) {
        android.util.Log.e("NativeAudioDecoder", "Playback error: ${e.message}", e)
        // Cancellation still reaches the system log but is kept out of the diagnostic log.
        if (e !is CancellationException) {
            DiagLog.log("NativeAudioDecoder", "failed: ${e.javaClass.simpleName}: ${e.message} (${module.fileLabel(filePath)})")
        }
        if (generation == module.playbackGeneration.get()) {
            module.isPlaying = false
            module.isPaused = false
            module.currentUri = null
            // Only this path stops progress reporting, since only here may dispatch already have
            // started it.
            module.stopProgressReporting()
            module.releaseWakeLock()
        }
        promise.reject("PLAYBACK_ERROR", e.message, e)
    }
}
