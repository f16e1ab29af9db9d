package com.norrivo.kotlinaudio.players.components

import java.nio.ByteBuffer

/** A stage that [TappedAudioSink] runs over the PCM before the wrapped sink gets it. */
interface PcmProcessor {
    /** bitDepth is 16, 24 or 32 for integer PCM and 33 for float. */
    fun configure(sampleRate: Int, channels: Int, bitDepth: Int)
    fun isActive(): Boolean
    fun onTrackTags(tags: Map<String, String>)
    /** Writes the processed bytes of [src] from its position into [dst], from index 0. */
    fun process(src: ByteBuffer, dst: ByteBuffer)
    fun reset()
}
