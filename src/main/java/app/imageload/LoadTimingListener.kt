package app.imageload

import D2.g_2
import android.graphics.drawable.Animatable

class LoadTimingListener(@JvmField val drawable: E2.a_2) : g_2<Any>() {
    @JvmField
    var loadStartMillis: Long = -1

    override fun m(id: String, callerContext: Any?) {
        loadStartMillis = System.currentTimeMillis()
    }

    override fun d(id: String, imageInfo: Any?, animatable: Animatable?) {
        val now = System.currentTimeMillis()
        // Elapsed wall-clock milliseconds since m ran; start 1000 and now 1250 give 250.
        drawable.s = now - loadStartMillis
        drawable.invalidateSelf()
    }
}
