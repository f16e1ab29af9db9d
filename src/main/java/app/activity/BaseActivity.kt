package app.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.KeyEventDispatcher
import androidx.core.view.KeyEventDispatcher.Component as KeyEventSuperDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner as s_2
import androidx.lifecycle.LifecycleRegistry as u_2
import androidx.lifecycle.ReportFragment

/**
 * Base activity that routes key events through KeyEventDispatcher and exposes Activity's default key dispatch
 * through KeyEventSuperDispatcher.
 */
abstract class BaseActivity : Activity(), s_2, KeyEventSuperDispatcher {
    val savedStateController: u_2 = u_2(this)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val window = this.getWindow()
        val findView = window!!.getDecorView()
        if (KeyEventDispatcher.dispatchBeforeHierarchy(findView, event)) {
            return true
        }
        // This activity is passed as the dispatcher, so KeyEventDispatcher can fall back to
        // superDispatchKeyEvent.
        return KeyEventDispatcher.dispatchKeyEvent(this, findView, this, event)
    }

    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val window = this.getWindow()
        if (KeyEventDispatcher.dispatchBeforeHierarchy(window!!.getDecorView(), event)) {
            return true
        }
        return super.dispatchKeyShortcutEvent(event)
    }

    /**
     * Calls Activity's own dispatchKeyEvent and skips the override above, so a fallback through
     * this method cannot re-enter it.
     */
    final override fun superDispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ReportFragment.injectIfNeededIn(this)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Runs before super so its state is ready before the platform saves the bundle.
        this.savedStateController.currentState = Lifecycle.State.CREATED
        super.onSaveInstanceState(outState)
    }
}
