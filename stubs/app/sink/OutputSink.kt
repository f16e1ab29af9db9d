package app.sink

/** Stand-in for the unidentified output that DispatchRunnable kind 26 resets after five idle minutes. */
interface OutputSink {
    var idleDurationMs: Long
    val output: Resettable

    interface Resettable {
        fun reset()
    }
}
