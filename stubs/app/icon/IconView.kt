package app.icon

import android.graphics.drawable.Drawable

/** Stand-in for the unidentified view whose icon TaskRunnable kind 11 sets: that call only. */
interface IconView {
    fun setIcon(icon: Drawable?)
}
