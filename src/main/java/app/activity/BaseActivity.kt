package app.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.C_2
import androidx.lifecycle.E_2
import androidx.lifecycle.s_2
import androidx.lifecycle.u_2
import app.view.KeyEventSuperDispatcher

/**
 * Base activity that routes key events through b_2 and exposes Activity's default key dispatch
 * through KeyEventSuperDispatcher.
 */
abstract class BaseActivity : Activity(), s_2, KeyEventSuperDispatcher {
    val savedStateController: u_2 = u_2(this)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val window = this.getWindow()
        val findView = window!!.getDecorView()
        if (android.support.v4.media.session.b_2.q(findView, event)) {
            return true
        }
        // This activity is passed as the dispatcher, so b_2.r can fall back to
        // superDispatchKeyEvent.
        return android.support.v4.media.session.b_2.r(this, findView, this, event)
    }

    final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val window = this.getWindow()
        if (android.support.v4.media.session.b_2.q(window!!.getDecorView(), event)) {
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

        // Loads E_2 before C_2 is attached to this activity
        E_2.o

        C_2.b(this)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Runs before super so its state is ready before the platform saves the bundle.
        this.savedStateController.m()
        super.onSaveInstanceState(outState)
    }
}
