package app.choreographer

import android.view.Choreographer

/*
 * Stand-in for React Native's ReactChoreographer as DispatchRunnable kinds 15 and 16 use it: the
 * instance once initialized, posting a frame callback of a type to Android's Choreographer.
 */

enum class FrameCallbackType { TIMERS_EVENTS }

class FrameScheduler {
    fun postFrameCallback(type: FrameCallbackType, callback: Choreographer.FrameCallback) =
        Choreographer.getInstance().postFrameCallback(callback)

    companion object {
        var instance: FrameScheduler? = null
    }
}
