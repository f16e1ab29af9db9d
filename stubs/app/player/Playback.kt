package app.player

import android.content.Context

/*
 * Stand-ins for Media3's ExoPlayer internals that DispatchRunnable kinds 19-21 (and its message
 * constructor) use: the becoming-noisy callback, the player session, a player message and its
 * exception. Only the members those branches call.
 */

interface NoisyAudioCallback {
    val receiver: Receiver
    val listener: Listener

    interface Receiver {
        val registered: Boolean
    }

    interface Listener {
        val player: Player
    }

    interface Player {
        fun applyPlayWhenReady(reason: Int, playWhenReady: Boolean)
    }
}

interface PlayerSession {
    val audioSessionState: app.media.AudioSessionState
    val context: Context
}

interface PlayerInternals

interface PlayerMessage {
    val target: Target
    val type: Int
    val payload: Any?

    fun markAsProcessed(delivered: Boolean)

    interface Target {
        fun handleMessage(type: Int, payload: Any?)
    }
}

class PlayerException(message: String?) : Exception(message)
