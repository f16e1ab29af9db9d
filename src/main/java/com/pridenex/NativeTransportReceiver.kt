package com.pridenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Takes the playback notification's button presses, whose action is the command, to the transport listener. */
class NativeTransportReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val command = intent.action ?: return
        NativePlaybackService.transportListener?.invoke(command)
    }
}
