package app.surface

import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactRootView
import com.facebook.react.runtime.ReactHostImpl
import java.lang.ref.WeakReference

/*
 * Stand-ins for React Native's ReactSurfaceImpl and ReactSurfaceView as DispatchRunnable kinds 10
 * and 11 use them: a surface holding its view and its host, and the view it is attached to (a
 * ReactRootView). Starting the surface needs React Native's native runtime, which does not run here.
 */

class SurfaceController(val context: Context, val moduleName: String?, val properties: Bundle?) {
    var viewRef: WeakReference<SurfaceRootView?> = WeakReference(null)
    var host: ReactHostImpl? = null

    fun attachView(view: SurfaceRootView) {
        viewRef = WeakReference(view)
    }

    fun attachHost(host: ReactHostImpl) {
        this.host = host
    }

    fun start() {}
}

class SurfaceRootView(context: Context, val surface: SurfaceController) : ReactRootView(context)
