package com.pridenex

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AppControlModuleTest {
    private val context = Rn.context()
    private val module = AppControlModule(context)

    @Test
    fun hashesTexts() {
        val out = Rn.call { module.sha256(JavaOnlyArray.of("abc", null), it) }.ok() as JavaOnlyArray
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", out.getString(0))
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", out.getString(1))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Rn.call { module.md5("abc", it) }.ok())
    }

    @Test
    fun readsTextAssetsAndRejectsMissingOnes() {
        assertEquals("Release notes\nline two ü\n", Rn.call { module.readAsset("notes.txt", it) }.ok())
        assertEquals("ASSET", Rn.call { module.readAsset("missing.txt", it) }.also { it.await() }.rejectCode)
    }

    @Test
    fun setsNightModeAndNavigationBar() {
        module.setNightMode("dark")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        module.setNightMode("system")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        assertFalse(module.phoneIsDark())
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(module.phoneIsDark())
        assertNull(module.debugToday())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        module.setLightNavigationBar(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightNavigationBars)
    }
}
