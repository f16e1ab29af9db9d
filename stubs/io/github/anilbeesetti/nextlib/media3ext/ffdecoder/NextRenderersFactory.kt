package io.github.anilbeesetti.nextlib.media3ext.ffdecoder

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink

/**
 * Stand-in for nextlib's renderers factory, which is not served: it hands on to Media3's
 * DefaultRenderersFactory and adds no FFmpeg renderer.
 */
open class NextRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)!!
}
