/*
 * Builds the player's renderers and sink so that Vorbis audio goes through a dedicated MediaCodec
 * renderer and all audio is written through a TappedAudioSink. The Vorbis renderer is placed
 * before the superclass's audio renderers.
 */
package com.norrivo.kotlinaudio.players.components

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

/**
 * Inserts [VorbisAudioRenderer] ahead of the audio renderers built by the superclass and wraps
 * the audio sink in a [TappedAudioSink].
 */
internal class TappedRenderersFactory(context: Context) : NextRenderersFactory(context) {
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // This is the size before the superclass appends. Inserting here puts the Vorbis renderer
        // ahead of them, while its unsupported answer for other audio leaves those tracks to them.
        val index = out.size
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        out.add(
            index,
            VorbisAudioRenderer(
                context,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                audioSink,
            ),
        )
    }

    /**
     * The wrapped sink keeps the superclass's float and playback-parameter settings; the wrapper
     * adds tapping and may refuse float input.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        TappedAudioSink(super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams))
}
