package app.typeface

import android.graphics.Typeface

/** Stand-in for AndroidX core's font-loaded callback that TaskRunnable kind 1 calls: that call only. */
interface FontCallback {
    fun onFontLoaded(typeface: Typeface?)
}
