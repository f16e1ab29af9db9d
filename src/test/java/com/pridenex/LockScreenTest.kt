package com.pridenex

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import app.audio.FineVolume
import app.audio.MultiActionReceiver
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultReactNativeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The app's React Native host as ReactActivity finds it on its application (the app's own start,
 * MainApplication, is not built yet): no packages, its JavaScript never started here.
 */
class ReactTestApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false
        override fun getPackages(): List<ReactPackage> = emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = LockScreenModule(Rn.context())
    private val launcher = ComponentName(app, MainActivity::class.java)

    private fun lockKeyguard(locked: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)

    /** Fine volume keeps the application it was first enabled with (one a process); the next test has another. */
    @After
    fun releaseFineVolume() {
        ReflectionHelpers.setStaticField(FineVolume::class.java, "context", null)
        ReflectionHelpers.setStaticField(FineVolume::class.java, "watching", false)
    }

    private fun assertOpensTheApp(intent: Intent) {
        assertEquals(launcher, intent.component)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("trackplayer://notification.click"), intent.data)
    }

    /** The React root view that an activity shows as its content. */
    private fun reactRoot(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView

    @Test
    @Config(application = ReactTestApplication::class)
    fun lockScreenComesUpWithItsReactAppAndVolumeKeysOnFineVolume() {
        // A notification tap while locked routes to the lock screen, which Android then starts.
        lockKeyguard(true)
        val routed = shadowOf(Robolectric.buildActivity(SessionTapActivity::class.java).create().get()).nextStartedActivity
        val controller = Robolectric.buildActivity(LockScreenActivity::class.java, routed).setup()
        val activity = controller.get()
        assertSame(activity, LockScreenActivity.instance)
        assertTrue(shadowOf(activity).showWhenLocked)
        assertEquals("PrideNexLockScreen", reactRoot(activity).jsModuleName)

        FineVolume.setEnabled(app, true, false)
        FineVolume.setLevel(50)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(51, FineVolume.level)
        FineVolume.setEnabled(app, false, false)

        // Opening the app from it brings up the main screen with the app's React app.
        activity.launchMainApp()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        assertEquals("PrideNex", reactRoot(main.get()).jsModuleName)
        main.destroy() // else a later test's night mode change recreates it under a plain Application
        controller.destroy()
        assertNull(LockScreenActivity.instance)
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
