package app.react

import android.app.Activity
import app.surface.SurfaceController
import com.facebook.react.ReactHost
import com.facebook.react.ReactRootView

/**
 * Stand-in for React Native's ReactDelegate as DispatchRunnable kind 11 builds and reads it: its
 * activity and host, and the surface or root view it shows.
 */
class HostDelegate(val activity: Activity, val reactHost: ReactHost?) {
    var surface: SurfaceController? = null
    var rootView: ReactRootView? = null
    var fabricEnabled = true
}
