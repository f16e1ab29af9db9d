package com.pridenex

import android.app.KeyguardManager
import android.content.Context
import android.os.Build

import app.audio.ApiWrappers
import app.audio.AudioSupport
import app.audio.LockScreenDismissCallback

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * LockScreenModule — JS API for the lock screen.
 *
 * Exposes:
 *   - {@code setEnabled(boolean)} — stores the lock-screen preference.
 *   - {@code close()} — finishes the currently-active {@link LockScreenActivity}.
 *   - {@code unlockAndOpen()} — asks the {@code KeyguardManager} to dismiss the keyguard
 *     and opens the main app.
 *
 * Work on the Activity is posted with {@code activity.runOnUiThread(...)} so the
 * Activity/Window APIs are never touched from the bridge thread.
 */
class LockScreenModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LockScreenModule"

    /**
     * Called from JS to persist the lock-screen preference. Resolves false if storing it fails.
     */
    @ReactMethod
    fun setEnabled(enabled: Boolean, promise: Promise) {
        try {
            AudioSupport.setLockScreenEnabled(reactContext, enabled)
            promise.resolve(true)
        } catch (_: Throwable) {
            // A storage failure resolves false rather than rejecting, so JS callers never see an
            // exception from this call.
            promise.resolve(false)
        }
    }

    /**
     * Finish the currently-active {@link LockScreenActivity}. Resolves whether one was showing.
     */
    @ReactMethod
    fun close(promise: Promise) {
        val act = LockScreenActivity.instance
        act?.runOnUiThread { act.finish() }
        // Resolves right after posting finish(), so true means a lock screen was showing, not that
        // it has already closed.
        promise.resolve(act != null)
    }

    /**
     * Request dismissal of the keyguard, then launch the app. Launches immediately
     * when the keyguard is not locked or the API level is below 26.
     */
    @ReactMethod
    fun unlockAndOpen(promise: Promise) {
        val activity = LockScreenActivity.instance
        if (activity != null) {
            activity.runOnUiThread {
                val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                if (km != null && km.isKeyguardLocked) {
                    // requestDismissKeyguard needs API 26, so older devices open the app with the
                    // keyguard still locked.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ApiWrappers.requestDismissKeyguard(km, activity, LockScreenDismissCallback(activity))
                    } else {
                        activity.launchMainApp()
                    }
                } else {
                    // No keyguard locked — launch immediately.
                    activity.launchMainApp()
                }
            }
        }
        // Resolves without waiting for the posted work. True only means an activity existed to
        // post it to, not that the keyguard was dismissed.
        promise.resolve(activity != null)
    }
}
