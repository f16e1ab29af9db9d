package processing

import app.audio.PcmGainProcessor
import java.util.concurrent.Executors

/** Builds the audio hooks by kind: 10 the PCM processor of the ExoPlayer path, 11 the ReplayGain tag executor. */
class PcmProcessorFactory<T>(private val kind: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        10 -> PcmGainProcessor()
        11 -> Executors.newSingleThreadExecutor()
        else -> throw IllegalArgumentException("kind $kind")
    } as T
}
