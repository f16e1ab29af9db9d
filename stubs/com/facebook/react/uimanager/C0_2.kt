package com.facebook.react.uimanager

import android.view.View

/**
 * Stand-in for React Native's z-index lookup as the merged code names it (runtime.MultiFunction2
 * kind 11): ViewGroupManager's public view z-index.
 */
object C0_2 {
    @JvmStatic
    fun a(view: View): Int? = ViewGroupManager.getViewZIndex(view)
}
