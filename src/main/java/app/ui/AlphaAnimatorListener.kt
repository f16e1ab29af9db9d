package app.ui

import android.animation.ValueAnimator
import app.views.FadeTarget

// Copies the animator's current float value onto the target view's alpha.
class AlphaAnimatorListener(
    val target: FadeTarget,
    val kind: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // A non-Float animated value leaves the alpha unchanged instead of throwing.
        val alpha = (animation.animatedValue as? Float) ?: return
        when (kind) {
            0 -> target.view.setAlpha(alpha)
            else -> target.view.setAlpha(alpha)
        }
    }
}
