package app.media

import android.os.Handler
import android.util.Log
import java.lang.ref.WeakReference

/*
 * Stand-ins for Media3 internals that DispatchRunnable kinds 13, 20 and 21 read: the network-type
 * listener holder, the audio-session state with its handler and the task posted to it, and Media3's
 * error log (handing on to Android's Log).
 */

interface TelephonyHolder {
    val listenerRef: WeakReference<*>
    val networkObserver: NetworkObserver

    interface NetworkObserver {
        fun currentNetworkType(): Int
    }
}

interface AudioSessionState {
    var sessionId: Int
    val handler: Any?

    fun publish(sessionId: Int)
}

class AudioSessionTask(val state: AudioSessionState, val sessionId: Int, val kind: Int) : Runnable {
    override fun run() = state.publish(sessionId)
}

interface AudioHandler {
    val handler: Handler

    fun post(task: Runnable)
}

object ErrorLogger {
    fun error(tag: String, message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}
