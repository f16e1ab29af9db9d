package app.event

/** Stand-in for the unidentified event that TaskRunnable kind 20 emits: its type only. */
interface SinkEvent
