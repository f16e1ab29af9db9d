/*
 * Calls dispatch once per run, and turns either a false result or a thrown exception into a
 * failPlatform call with the same uri and generation.
 */
package app.audio

import com.pridenex.NativeAudioDecoderModule
import java.util.concurrent.CancellationException

/**
 * Runs [NativeAudioDecoderModule.dispatch] for a session and reports a failure to the platform
 * when the format is not supported or the call throws. Cancellation is not reported.
 */
class DecodeProbeCoroutine(
    val decoderModule: NativeAudioDecoderModule,
    val session: SessionInfo,
    val formatName: String,
    val generation: Long,
) {
    suspend fun run() {
        try {
            val result = decoderModule.dispatch(session.uri, formatName, generation)
            if (!result) {
                decoderModule.failPlatform(session.uri,
                                generation, "format not supported: $formatName")
            }
        } catch (e: Exception) {
            // Coroutine cancellation arrives as this Java type, so a cancelled run ends silently.
            // Any other exception is reported as its simple class name and message, e.g.
            // "IllegalStateException: closed".
            if (e !is CancellationException) {
                decoderModule.failPlatform(session.uri,
                                generation,
                                "${e::class.java.simpleName}: ${e.message}")
            }
        }
    }
}
