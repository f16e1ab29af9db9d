package com.facebook.react.uimanager

import java.util.Locale

/** Stand-in for the upper-casing helper that DispatchRunnable kind 13 calls as I.D (a country code in capitals). */
object I {
    @JvmStatic
    fun D(text: String?): String? = text?.uppercase(Locale.ROOT)
}
