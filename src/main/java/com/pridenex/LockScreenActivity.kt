package com.pridenex

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager

import app.audio.ApiWrappers
import app.audio.FineVolume
import app.audio.MultiActionReceiver

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * A second React Native activity that opens above the keyguard and hosts the lock screen transport
 * surface ("PrideNexLockScreen").
 *
 * Kept deliberately thin: show-when-locked, hardware keys to native fine volume, and a launcher for the
 * main app's UI.
 */
class LockScreenActivity : ReactActivity() {
    // The running instance, if any.
    companion object {
        /**
         * Volatile so a read on another thread sees the latest assignment.
         */
        @Volatile
        var instance: LockScreenActivity? = null
    }

    // Listens for the phone being unlocked; registered in onCreate, unregistered in onDestroy.
    private val userPresentReceiver = MultiActionReceiver(0, this)
    /**
     * Keeps onDestroy from unregistering a receiver that never registered.
     */
    private var receiverRegistered = false

    // Hardware keys go to native fine volume first; anything it doesn't take goes the normal way.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key FineVolume consumes is not passed on, so the system volume doesn't also change.
        if (FineVolume.onKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies when the window is built.
        setTheme(R.style.AppTheme)
        // Let the lock-screen panel show on top of the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // setShowWhenLocked needs API 27; older releases use the window flag.
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        // Restored state is not used.
        super.onCreate(null)

        // Set only after super.onCreate, and cleared in onDestroy.
        instance = this

        try {
            val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
            // From API 33, registration goes through ApiWrappers; earlier releases use the plain
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ApiWrappers.registerLockScreenReceiver(this, userPresentReceiver, filter)
            else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(userPresentReceiver, filter)
            receiverRegistered = true
        } catch (_: Throwable) {
            // Registration is best-effort.
        }
    }

    override fun onDestroy() {
        // A newer instance may already have replaced this one, so only our own reference is
        // cleared.
        if (instance === this) instance = null
        if (receiverRegistered) {
            try {
                unregisterReceiver(userPresentReceiver)
            } catch (_: Throwable) {
                // Already unregistered.
            }
        }
        super.onDestroy()
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, "PrideNexLockScreen", fabricEnabled)

    /** Launch the React Native main app and finish this activity. */
    fun launchMainApp() {
        try {
            // Null when the package has no launcher activity; the activity then just finishes.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                // Reuse the existing main-app task, or start one.
                launchIntent.flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        // Together with SINGLE_TOP, brings an existing main activity forward with
                        // the new intent instead of stacking another copy.
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                // The same link a player notification tap opens.
                launchIntent.data = Uri.parse("trackplayer://notification.click")
                launchIntent.action = Intent.ACTION_VIEW

                // Only the launch is guarded, not the finish().
                startActivity(launchIntent)
            }
        } catch (_: Throwable) {
            // Launching is best-effort; this activity finishes either way.
        }
        // Always reached, launched or not.
        finish()
    }
}
