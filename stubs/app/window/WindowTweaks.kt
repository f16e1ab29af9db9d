package app.window

import android.view.Window

/** Stand-in for the unidentified window set-up that DispatchRunnable kind 11 applies when enabled (off here). */
object WindowTweaks {
    var enabled = false

    fun applyTo(window: Window) {}
}
