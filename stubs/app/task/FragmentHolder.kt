package app.task

import android.os.Bundle

/**
 * Stand-in for AndroidX's Fragment as DispatchRunnable kind 0 reads it: the view lifecycle owner's
 * saved-state controller and the saved view state it restores.
 */
interface FragmentHolder {
    val viewOwner: ViewOwner
    var savedViewState: Bundle?

    interface ViewOwner {
        val savedStateController: StateController
    }

    interface StateController {
        fun restore(state: Bundle?)
    }
}
