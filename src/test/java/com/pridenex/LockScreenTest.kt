package com.pridenex

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.audio.MultiActionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = LockScreenModule(Rn.context())
    private val launcher = ComponentName(app, MainActivity::class.java)

    private fun lockKeyguard(locked: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)

    private fun assertOpensTheApp(intent: Intent) {
        assertEquals(launcher, intent.component)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("trackplayer://notification.click"), intent.data)
    }

    @Test
    fun notificationTapOpensTheLockScreenOnlyWhileLocked() {
        lockKeyguard(true)
        val locked = Robolectric.buildActivity(SessionTapActivity::class.java).create().get()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        assertTrue(locked.isFinishing)

        lockKeyguard(false)
        val unlocked = Robolectric.buildActivity(SessionTapActivity::class.java).create().get()
        assertOpensTheApp(shadowOf(unlocked).nextStartedActivity)
    }

    @Test
    fun moduleStoresThePreferenceAndOpensTheApp() {
        assertEquals(true, Rn.call { module.setEnabled(true, it) }.ok())
        assertTrue(app.getSharedPreferences("pridenex_lock_screen", Context.MODE_PRIVATE).getBoolean("enabled", false))
        assertEquals(false, Rn.call { module.unlockAndOpen(it) }.ok())
        assertEquals(false, Rn.call { module.close(it) }.ok())

        val activity = Robolectric.buildActivity(LockScreenActivity::class.java).get()
        LockScreenActivity.instance = activity
        lockKeyguard(true)
        assertEquals(true, Rn.call { module.unlockAndOpen(it) }.ok())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // The user dismisses the keyguard: the dismiss callback opens the app.
        lockKeyguard(false)
        assertOpensTheApp(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)

        // Unlocking the phone (USER_PRESENT) opens the app from the lock screen the same way.
        val second = Robolectric.buildActivity(LockScreenActivity::class.java).get()
        MultiActionReceiver(0, second).onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        assertOpensTheApp(shadowOf(second).nextStartedActivity)
        assertEquals(true, Rn.call { module.close(it) }.ok())
        LockScreenActivity.instance = null
    }
}
