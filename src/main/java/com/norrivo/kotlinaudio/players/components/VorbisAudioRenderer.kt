/*
 * A MediaCodec audio renderer that accepts only Vorbis streams, decoding them with the platform
 * codec and writing to the given sink. Every other format is reported unsupported, so renderer
 * selection moves on to the renderers after it. Its start-of-stream hook is overridden to do
 * nothing.
 */
package com.norrivo.kotlinaudio.players.components

import android.content.Context
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

internal class VorbisAudioRenderer(
    context: Context,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: AudioRendererEventListener,
    audioSink: AudioSink,
) : MediaCodecAudioRenderer(
    context,
    DefaultMediaCodecAdapterFactory(context),
    mediaCodecSelector,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    audioSink,
) {
    // Never renders the start of the stream ahead of playback.
    override fun enableMayRenderStartOfStream() {}

    override fun getName(): String = "VorbisAudioRenderer"

    // Vorbis only; any other audio is reported as an unsupported subtype so the renderers after
    // this one handle it.
    override fun supportsFormat(
        mediaCodecSelector: MediaCodecSelector,
        format: Format,
    ): Int {
        val mime = format.sampleMimeType
        return when (mime) {
            // Vorbis still goes through the superclass's decoder lookup, so a device without a
            // Vorbis decoder reports it unsupported as well.
            MimeTypes.AUDIO_VORBIS -> super.supportsFormat(mediaCodecSelector, format)
            else -> {
                // Audio MIME types get FORMAT_UNSUPPORTED_SUBTYPE and anything else gets
                // FORMAT_UNSUPPORTED_TYPE.
                val format =
                    if (MimeTypes.isAudio(
                            mime,
                        )
                    ) {
                        C.FORMAT_UNSUPPORTED_SUBTYPE
                    } else {
                        C.FORMAT_UNSUPPORTED_TYPE
                    }
                // Only the format support level is set; the other capability fields are zero.
                RendererCapabilities.create(format, 0, 0, 0)
            }
        }
    }
}
