package app.common

import android.os.Handler

/*
 * Stand-ins for Media3 common internals that the merged library branches of TaskRunnable (kinds 2,
 * 21, 23, 24, 26) call; nothing in this tree builds them. Only the members those branches call.
 */

/** A consumer of one value (kind 2). */
interface ValueConsumer {
    fun accept(value: Any?)
}

/** Called once the audio manager is set (kind 21). */
interface AudioReady {
    fun onReady()
}

/** A handler that posts state updates (kind 23). */
interface HandlerWrapper {
    val handler: Handler

    fun post(update: Runnable)
}

/** The update posted to the handler: it hands the holder's new value on to the holder (kind 23). */
class StateUpdate(val holder: app.state.StateHolder, val value: Any?, val kind: Int) : Runnable {
    override fun run() = holder.publish(value)
}

/** Media3's network type observer, which kind 24 hands to a connectivity receiver. */
interface NetworkTypeTracker

/** Media3's precondition check (kind 26). */
object Checks {
    fun check(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}
