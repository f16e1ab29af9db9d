/*
 * Key and shortcut events go first to KeyEventDispatcher.dispatchBeforeHierarchy on the window's
 * decor view, and handling stops if it consumes them. Remaining key events pass through
 * KeyEventDispatcher.dispatchKeyEvent, which can call back into superDispatchKeyEvent to reach
 * Activity's own dispatch. The activity also keeps a LifecycleRegistry that ReportFragment feeds,
 * and sets it to CREATED before saving state.
 */
package app.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.KeyEventDispatcher
import androidx.core.view.KeyEventDispatcher.Component as KeyEventSuperDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment

/**
 * Base activity that routes key events through KeyEventDispatcher and exposes Activity's default key dispatch
 * through KeyEventSuperDispatcher.
 */
abstract class BaseActivity : Activity(), LifecycleOwner, KeyEventSuperDispatcher {
    val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val window = this.getWindow()
        val decorView = window!!.getDecorView()
        if (KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
            return true
        }
        // This activity is passed as the dispatcher, so KeyEventDispatcher can fall back to
        // superDispatchKeyEvent.
        return KeyEventDispatcher.dispatchKeyEvent(this, decorView, this, event)
    }

    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val window = this.getWindow()
        if (KeyEventDispatcher.dispatchBeforeHierarchy(window!!.getDecorView(), event)) {
            return true
        }
        // Shortcuts skip the component path and fall straight back to Activity's handling.
        return super.dispatchKeyShortcutEvent(event)
    }

    final override fun superDispatchKeyEvent(event: KeyEvent): Boolean {
        // This must call super, because calling dispatchKeyEvent here would re-enter the override
        // above and recurse.
        return super.dispatchKeyEvent(event)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ReportFragment.injectIfNeededIn(this)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // The state is set before super.onSaveInstanceState runs, so the registry already reports
        // CREATED while state is being saved.
        this.lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onSaveInstanceState(outState)
    }
}
