package app.view

import android.view.View
import android.view.ViewGroup

/**
 * Stand-in for AndroidX fragment's operation states, whose applyState TaskRunnable kind 13 calls:
 * REMOVED (-1) takes the view out of its parent; any other state is the view's visibility.
 */
object ViewStates {
    fun applyState(state: Int, view: View?) {
        if (view == null) return
        if (state == -1) (view.parent as? ViewGroup)?.removeView(view) else view.visibility = state
    }
}
