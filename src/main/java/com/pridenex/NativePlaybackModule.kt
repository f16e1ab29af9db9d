/*
 * Passes JavaScript playback metadata to NativePlaybackService and sends notification transport
 * commands back to JavaScript. start, update and stop each build an Intent with one of the
 * service's action constants, with track fields as extras. Each resolves its promise with true
 * once the intent is sent, or with false if sending threw; none of them rejects. In the other
 * direction, the constructor puts a lambda in the service's static transportListener that forwards
 * each command as a NativeTransportCommand event, and invalidate clears that lambda again.
 */
package com.pridenex

import app.audio.ApiWrappers
import app.activity.DiagLog

import android.content.Intent
import android.os.Build
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class NativePlaybackModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "NativePlaybackModule"

        // Emit transport commands like next/previous/play/pause to JS
        fun emitTransportCommand(module: NativePlaybackModule, command: String) {
            try {
                // The command goes under the key "command", for example {command: "next"}, and any
                // failure while emitting is logged and swallowed, so callers never see an
                // exception.
                val params = Arguments.createMap()
                params.putString("command", command)
                module.reactContext.getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    )
                    .emit("NativeTransportCommand", params)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to emit transport command: ${e.message}")
            }
        }
    }

    init {
        // transportListener is a single static slot, so the most recently constructed module
        // replaces any earlier one and only that module receives commands.
        NativePlaybackService.transportListener = { command ->
            NativePlaybackModule.emitTransportCommand(this, command)
        }
    }

    override fun getName(): String = "NativePlaybackModule"

    override fun invalidate() {
        // Cleared before the base teardown so the service no longer holds a lambda that captures
        // this module.
        NativePlaybackService.transportListener = null
        super.invalidate()
    }

    /**
     * Sends every field and fills missing or null keys with defaults: title "PrideNex", position
     * 0, isPlaying true. duration and position are truncated with no unit conversion, so 183456.9
     * arrives as 183456 in the durationMs extra.
     */
    @ReactMethod
    fun start(info: ReadableMap, promise: Promise) {
        try {
            val intent = Intent(reactContext, NativePlaybackService::class.java)
            intent.action = NativePlaybackService.ACTION_START
            intent.putExtra("title", info.getStringOr("title", "PrideNex"))
            intent.putExtra("artist", info.getStringOr("artist", ""))
            intent.putExtra("album", info.getStringOr("album", ""))
            intent.putExtra("durationMs", info.getDoubleOr("duration", 0.0).toLong())
            intent.putExtra("positionMs", info.getDoubleOr("position", 0.0).toLong())
            intent.putExtra("isPlaying", info.getBooleanOr("isPlaying", true))
            // The service changes its artwork only when this extra is present, so a start without
            // artwork keeps whatever artwork the service already had.
            info.getStringOr("artwork", "").takeIf { it.isNotEmpty() }?.let { intent.putExtra("artwork", it) }
            // From API 26 the start goes through ApiWrappers.startForegroundService; earlier
            // levels use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiWrappers.startForegroundService(reactContext, intent)
            } else {
                reactContext.startService(intent)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            DiagLog.log("Could not start native playback service: ", e.message, TAG)
            promise.resolve(false)
        }
    }

    /**
     * Forwards only the keys present in the map, so the service keeps its previous value for each
     * omitted field. A key that is present with a null value still sends its fallback: an empty
     * string for text, 0 for numbers, true for isPlaying.
     */
    @ReactMethod
    fun update(info: ReadableMap, promise: Promise) {
        try {
            val intent = Intent(reactContext, NativePlaybackService::class.java)
            intent.action = NativePlaybackService.ACTION_UPDATE
            if (info.hasKey("title")) {
                intent.putExtra("title", info.getStringOr("title", ""))
            }
            if (info.hasKey("artist")) {
                intent.putExtra("artist", info.getStringOr("artist", ""))
            }
            if (info.hasKey("album")) {
                intent.putExtra("album", info.getStringOr("album", ""))
            }
            if (info.hasKey("duration")) {
                intent.putExtra("durationMs", info.getDoubleOr("duration", 0.0).toLong())
            }
            if (info.hasKey("position")) {
                intent.putExtra("positionMs", info.getDoubleOr("position", 0.0).toLong())
            }
            if (info.hasKey("isPlaying")) {
                intent.putExtra("isPlaying", info.getBooleanOr("isPlaying", true))
            }
            if (info.hasKey("artwork")) {
                intent.putExtra("artwork", info.getStringOr("artwork", ""))
            }
            // Unlike start, update uses a plain startService on every API level.
            reactContext.startService(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            DiagLog.log("Could not update native playback service: ", e.message, TAG)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            val intent = Intent(reactContext, NativePlaybackService::class.java)
            intent.action = NativePlaybackService.ACTION_STOP
            reactContext.startService(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            // A failure here shows only in the false result; nothing is logged.
            promise.resolve(false)
        }
    }

    /**
     * Returns the fallback when the key is missing, is explicitly null, or getString yields null.
     */
    private fun ReadableMap.getStringOr(key: String, fallback: String): String {
        return if (hasKey(key) && !isNull(key)) this.getString(key) ?: fallback else fallback
    }

    private fun ReadableMap.getDoubleOr(key: String, fallback: Double): Double {
        return if (hasKey(key) && !isNull(key)) this.getDouble(key) else fallback
    }

    private fun ReadableMap.getBooleanOr(key: String, fallback: Boolean): Boolean {
        return if (hasKey(key) && !isNull(key)) this.getBoolean(key) else fallback
    }
}
