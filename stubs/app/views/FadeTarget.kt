package app.views

import android.view.View

/**
 * Stand-in for the unidentified library type that AlphaAnimatorListener fades: the view whose alpha
 * the animator sets, its only member that is called.
 */
class FadeTarget(@JvmField val view: View)
