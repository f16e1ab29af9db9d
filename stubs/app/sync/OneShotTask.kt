package app.sync

/** Stand-in for the unidentified one-shot task that DispatchRunnable kind 8 finishes once. */
interface OneShotTask {
    val done: Boolean

    fun finish()
}
