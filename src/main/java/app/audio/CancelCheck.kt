package app.audio

import com.pridenex.NativeAudioDecoderModule

/** Tells a playback loop's output writes to give up: invoked as their giveUp, read as [isCancelled]. */
interface CancelSignal : () -> Boolean {
    val isCancelled: Boolean get() = invoke()
}

/** Cancelled once playback [generation] is superseded or stopped. */
class CancelCheck(private val generation: Long, private val module: NativeAudioDecoderModule) : CancelSignal {
    override fun invoke(): Boolean = generation != module.playbackGeneration.get() || !module.isPlaying
}
