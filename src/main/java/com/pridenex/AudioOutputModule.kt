package com.pridenex

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.activity.DiagLog
import app.audio.OutputWatchCallback
import app.audio.AudioReport

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Reports where the sound is going and tells React when it changes. The device logging lives in
 * AudioReport; this composes it.
 */
class AudioOutputModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Non-null only after a registration succeeded. startWatching checks it to stay idempotent,
     * and unregister clears it.
     */
    private var deviceCallback: AudioDeviceCallback? = null

    init {
        // Give the shared logger a way to find a context; app-global, so no leak from holding it.
        AudioReport.appContext = reactContext.applicationContext
    }

    // -------------------------------------------------------------------------
    // React methods
    // -------------------------------------------------------------------------

    override fun getName(): String = "AudioOutputModule"

    companion object {
        const val EVENT = "AudioOutputChanged"
        private const val TAG = "AudioOutputModule"

        /** The device's product name, trimmed; empty when it has none. */
        @JvmStatic
        fun deviceName(info: AudioDeviceInfo): String = info.productName?.toString()?.trim() ?: ""
    }

    /** The output actually in play. */
    private fun activeOutput(): AudioDeviceInfo? {
        // With no audio service there is no output, and callers pass null on to JS.
        val am = getAudioManager() ?: return null
        val sinks = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return null
        // getAudioDevicesForAttributes exists only from API 33. Older releases use just the
        // preference list below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Ask Android where media is routed instead of guessing from the device list.
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                // The first routed device wins. An empty list falls through to the preference
                // order.
                am.getAudioDevicesForAttributes(attrs).firstOrNull()?.let { return it }
            } catch (t: Throwable) {
                // A throw here is only logged, and the device-list fallback is used instead.
                DiagLog.error("getAudioDevicesForAttributes failed: ", t.message, TAG)
            }
        }
        // Otherwise the most specific external output wins, then the first output of all.
        val pref = intArrayOf(
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        )
        // List order is priority, and within one type the first in getDevices order wins. For
        // example, with a USB DAC and the speaker both present, the DAC is returned.
        for (t in pref) {
            val d = sinks.firstOrNull { it.type == t }
            if (d != null) return d
        }
        // Null only when there are no outputs at all.
        return sinks.firstOrNull()
    }

    /**
     * Null in gives null out, which JS receives as the event payload or promise value.
     */
    private fun describe(info: AudioDeviceInfo?): WritableMap? {
        if (info == null) return null
        val map = Arguments.createMap()
        // productName may be null, so "name" is always a string, possibly empty.
        map.putString("name", deviceName(info))
        map.putInt("type", info.type)
        map.putString("kind", kindOf(info.type))
        map.putBoolean("isUsb", isUsb(info.type))

        val rates = Arguments.createArray()
        // Missing capability arrays are sent as empty arrays rather than absent keys. An empty
        // array from AudioDeviceInfo means the device accepts arbitrary values.
        info.sampleRates?.toList()?.forEach { rates.pushInt(it) }
        map.putArray("sampleRates", rates)

        val chans = Arguments.createArray()
        info.channelCounts?.toList()?.forEach { chans.pushInt(it) }
        map.putArray("channelCounts", chans)

        val encs = Arguments.createArray()
        info.encodings?.forEach { encs.pushInt(it) }
        map.putArray("encodings", encs)

        return map
    }

    /**
     * Keep in step with isUsb and the preference list; any unlisted type reports "other".
     */
    private fun kindOf(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_USB_HEADSET -> "usbHeadset"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usbDac"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC -> "hdmi"
        else -> "other"
    }

    /** Pushes the current output to JS. */
    fun emit() {
        // Failures are logged and swallowed, so emit never throws into a device callback.
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT, describe(activeOutput()))
        } catch (t: Throwable) {
            DiagLog.error("Could not emit output change: ", t.message, TAG)
        }
    }

    private fun getAudioManager(): AudioManager? =
        reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Can be called when nothing is registered, as stopWatching and invalidate both do.
     */
    private fun unregister() {
        try {
            deviceCallback?.let { cb ->
                getAudioManager()?.unregisterAudioDeviceCallback(cb)
            }
        } catch (e: Exception) {
            DiagLog.error("unregister failed: ", e.message, TAG)
        }
        // Cleared even if unregistering threw, so a later startWatching registers afresh.
        deviceCallback = null
    }

    // -------------------------------------------------------------------------
    // Audio output helpers
    // -------------------------------------------------------------------------

    private fun isUsb(type: Int) =
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            type == AudioDeviceInfo.TYPE_USB_ACCESSORY

    /**
     * Logs the output devices among [devices] and the output that is active afterwards; [source] says which
     * hook reported them.
     */
    fun logDevices(source: String?, devices: Array<out AudioDeviceInfo>?) {
        // Only sinks are logged; null or input-only arrays log nothing.
        val sinks = devices?.filter { it.isSink } ?: emptyList()
        if (sinks.isEmpty()) return
        AudioReport.log(TAG, "$source: " + sinks.joinToString { AudioReport.describeDevice(it) })
        // And the consequence, in the same line of sight: has Android actually moved the stream onto it?
        val active = try { getAudioManager()?.let { AudioReport.pickOutputDevice(it) } } catch (_: Throwable) { null }
        // "none" when there is no audio manager, picking throws, or nothing is picked.
        AudioReport.log(TAG, "active output now " + (active?.let(AudioReport::describeDevice) ?: "none"))
    }

    // -------------------------------------------------------------------------
    // Listener bookkeeping for the JS event emitter; nothing to do natively.
    // -------------------------------------------------------------------------

    @ReactMethod
    fun addListener(eventName: String?) {
        // No-op
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // No-op
    }

    @ReactMethod
    fun getCurrentOutput(promise: Promise) {
        try {
            promise.resolve(describe(activeOutput()))
        } catch (e: Exception) {
            Log.w(TAG, "getCurrentOutput failed: ${e.message}")
            // Errors resolve null rather than reject, so JS sees them the same as "no output".
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun startWatching(promise: Promise) {
        // Idempotent: a second call is a no-op.
        if (deviceCallback != null) {
            // Already watching; no second registration is made.
            promise.resolve(true)
            return
        }
        try {
            val cb = OutputWatchCallback(this)
            // Device callbacks are delivered on the main thread.
            getAudioManager()?.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
            // Recorded only after registration returns, so a throw leaves the module unwatched and
            // a retry can register.
            deviceCallback = cb
            promise.resolve(true)
        } catch (e: Exception) {
            // Never rejects; a failure resolves false.
            DiagLog.error("startWatching failed: ", e.message, TAG)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stopWatching(promise: Promise) {
        unregister()
        promise.resolve(true)
    }

    /**
     * Stops device callbacks before the module is torn down.
     */
    override fun invalidate() {
        unregister()
        super.invalidate()
    }
}
