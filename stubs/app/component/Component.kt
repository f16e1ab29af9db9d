package app.component

import app.dispatch.ComponentHandle

/*
 * Stand-ins for the unidentified library types of TaskRunnable kind 12: an event, the registry whose
 * class it touches, and the task that hands the event to its handle on the dispatcher's thread.
 */

interface ComponentEvent

object ComponentRegistry {
    const val flags = 0
}

class ComponentTask(val event: ComponentEvent, val handle: ComponentHandle) : Runnable {
    override fun run() = handle.handle(event)
}
