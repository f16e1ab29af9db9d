package app.sink

import app.event.SinkEvent

/** Stand-in for the unidentified sink that TaskRunnable kind 20 emits to. */
interface EventSink {
    fun emit(event: SinkEvent)
}
