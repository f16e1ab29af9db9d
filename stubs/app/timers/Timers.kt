package app.timers

import android.view.Choreographer

/*
 * Stand-ins for React Native's JavaTimerManager internals that DispatchRunnable kinds 14-16 touch:
 * the frame callbacks of the timer manager and its idle queue, and the task that posts one of them
 * once.
 */

class TimerFrameCallback(private val onFrame: (Long) -> Unit) : Choreographer.FrameCallback {
    @Volatile
    var cancelled = false

    override fun doFrame(frameTimeNanos: Long) {
        if (!cancelled) onFrame(frameTimeNanos)
    }
}

interface TimerScheduler {
    val frameCallback: TimerFrameCallback
}

interface TimerQueue {
    val frameCallback: TimerFrameCallback
}

interface FramePostTask {
    var posted: Boolean
    val owner: Any?
}
