package app.component

import app.dispatch.ComponentHandle

/*
 * Stand-ins for the unidentified library types of TaskRunnable kind 12: an event and the task that
 * hands it to its handle on the dispatcher's thread.
 */

interface ComponentEvent

class ComponentTask(val event: ComponentEvent, val handle: ComponentHandle) : Runnable {
    override fun run() = handle.handle(event)
}
