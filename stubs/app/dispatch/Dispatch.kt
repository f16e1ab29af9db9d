package app.dispatch

import android.os.Handler
import app.component.ComponentEvent

/*
 * Stand-ins for the unidentified library types whose work TaskRunnable kinds 12 and 19 post or run:
 * the members those branches call.
 */

interface ComponentHandle {
    val dispatcher: Handler

    fun handle(event: ComponentEvent)
}

interface SerialRunner {
    fun scheduleNext()
}
