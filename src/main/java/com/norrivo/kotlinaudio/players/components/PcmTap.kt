package com.norrivo.kotlinaudio.players.components

import java.nio.ByteBuffer

/** Receives the PCM that [TappedAudioSink] writes; sampleFormat is 16, 24, 32, or 33 for float. */
interface PcmTap {
    fun onConfigure(sampleRate: Int, channels: Int, sampleFormat: Int)
    /** positionUs is Long.MIN_VALUE when unknown. */
    fun onPlayState(playing: Boolean, positionUs: Long)
    fun onFlush()
    fun onPcm(view: ByteBuffer, sampleFormat: Int, ptsUs: Long, positionUs: Long)
}
