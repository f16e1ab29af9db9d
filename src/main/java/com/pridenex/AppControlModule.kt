/*
 * Exposes app-level controls to JavaScript as the "AppControl" native module: restarting the
 * process, choosing and reading night mode, styling the navigation bar, hashing text and reading
 * bundled assets. Night-mode and window changes are moved to the UI thread. SHA-256 batches queue
 * on one shared background thread, and each asset read gets a new thread. MD5 and the synchronous
 * getters run on the caller's thread.
 */
package com.pridenex

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat
import app.audio.ModuleCommand
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.concurrent.Executors

class AppControlModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "AppControl"

    @ReactMethod
    fun restart() {
        val ctx = reactApplicationContext
        // Without a launch intent the call does nothing; the flags make the new activity start a
        // fresh task in place of the current stack.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ctx.startActivity(launch)
        // Ending the process after starting the activity brings the app back with freshly
        // initialised native and JavaScript state.
        Runtime.getRuntime().exit(0)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun debugToday(): String? = null

    @ReactMethod
    fun setNightMode(mode: String) {
        val nightMode = when (mode) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // The mode is wrapped in ModuleCommand and posted to the UI thread; any string other than
        // "light" or "dark" selects following the system.
        UiThreadUtil.runOnUiThread(ModuleCommand(nightMode))
    }

    /**
     * Reads the system-wide configuration rather than this app's, so the answer follows the device
     * even when setNightMode has forced a mode; for example uiMode 0x21 masked with 0x30 gives
     * 0x20, night yes.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun phoneIsDark(): Boolean =
        (Resources.getSystem().configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    @ReactMethod
    fun setLightNavigationBar(enabled: Boolean) {
        // With no current activity the request is dropped; otherwise the window change runs on
        // that activity's UI thread.
        val activity = reactApplicationContext.currentActivity ?: return
        activity.runOnUiThread {
            applyLightNavigationBar(activity, enabled)
        }
    }

    /**
     * One thread handles every sha256 call, so batches run one at a time in arrival order.
     */
    private val hashing = Executors.newSingleThreadExecutor()

    @ReactMethod
    fun sha256(texts: ReadableArray, promise: Promise) {
        hashing.execute {
            runSha256(texts, this, promise)
        }
    }

    @ReactMethod
    fun md5(text: String, promise: Promise) {
        try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(text.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"),
            // so the 16-byte digest gives 32 characters.
            promise.resolve(digest.joinToString("") { "%02x".format(it) })
        } catch (e: Exception) {
            promise.reject("MD5", e.message)
        }
    }

    @ReactMethod
    fun readAsset(name: String, promise: Promise) {
        Thread {
            runReadAsset(this, name, promise)
        }.start()
    }

    companion object {
        /** ModuleCommand's step on the UI thread: [nightMode] becomes the default unless it already is. */
        @JvmStatic
        fun applyNightMode(nightMode: Int) {
            val current = AppCompatDelegate.getDefaultNightMode()
            // An unspecified mode already follows the system, so that case needs no change.
            if (current != nightMode &&
                !(nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && current == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
            ) {
                // setDefaultNightMode can recreate running activities, so it is called only when
                // the mode really changes.
                AppCompatDelegate.setDefaultNightMode(nightMode)
            }
        }

        /**
         * Hashes entries in order, so result i matches input i; a null entry is hashed as the
         * empty string, and any failure rejects the whole batch.
         */
        private fun runSha256(texts: ReadableArray, module: AppControlModule, promise: Promise) {
            try {
                val out = Arguments.createArray()
                for (i in 0 until texts.size()) {
                    out.pushString(module.sha256Hex(texts.getString(i) ?: ""))
                }
                promise.resolve(out)
            } catch (e: Exception) {
                promise.reject("SHA256", e.message)
            }
        }

        private fun runReadAsset(module: AppControlModule, name: String, promise: Promise) {
            try {
                // The reader decodes the asset as UTF-8 and is closed by use even when reading
                // throws.
                val text = module.reactApplicationContext.assets.open(name)
                    .bufferedReader()
                    .use { it.readText() }
                promise.resolve(text)
            } catch (e: Exception) {
                promise.reject("ASSET", "Cannot read asset $name: ${e.message}")
            }
        }
    }

    private fun sha256Hex(text: String): String {
        // Malformed input such as a lone surrogate is replaced by the given three-byte sequence
        // instead of stopping the encoding, so every string yields a digest.
        val encoder = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(byteArrayOf(0xEF.toByte(), 0xBF.toByte(), 0xBD.toByte()))
        val md = MessageDigest.getInstance("SHA-256")
        md.update(encoder.encode(CharBuffer.wrap(text)))
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun applyLightNavigationBar(activity: Activity, enabled: Boolean) {
        val window = activity.window ?: return
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = enabled
    }
}
