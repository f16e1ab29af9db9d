/*
 * Gives JavaScript fine volume control, ReplayGain settings and an audio signal report. The
 * FineVolume methods call into FineVolume and resolve with its status converted by toMap; the two
 * setters reject with GAIN_ERROR when a call throws. The constructor installs a FineVolume
 * listener that pushes level changes to JavaScript as FineVolume events. setReplayGain writes
 * shared ReplayGainHelper fields under a lock, and signalStatus gathers processor, output route,
 * decoder, mixer and stream volume details into one nested map.
 */
package com.pridenex

import app.audio.AudioReport
import app.audio.AudioSupport
import app.audio.FineVolume
import app.audio.EqManager
import app.audio.ReplayGainHelper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import android.media.AudioManager
import android.os.SystemClock

class OutputGainModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    init {
        // The listener slot holds one callback, so the latest module instance replaces any earlier
        // one.
        FineVolume.listener = { level, byKeys -> emitFineVolume(level, byKeys) }
    }

    override fun getName(): String = "OutputGainModule"

    // Required for JS EventEmitter contract on Android
    @ReactMethod
    fun addListener(eventName: String) { /* no-op */ }

    @ReactMethod
    fun removeListeners(count: Int) { /* no-op */ }

    /**
     * Boolean, Int, Double and String keep their types, and everything else is turned into a
     * string: a Long 5 becomes "5" and a null value becomes the string "null".
     */
    private fun toMap(state: Map<String, Any?>): WritableMap {
        val map = Arguments.createMap()
        for ((key, value) in state) {
            when (value) {
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Double -> map.putDouble(key, value)
                is String -> map.putString(key, value)
                else -> map.putString(key, value.toString())
            }
        }
        return map
    }

    @ReactMethod
    fun fineVolumeStatus(promise: Promise) {
        promise.resolve(toMap(FineVolume.status()))
    }

    @ReactMethod
    fun setFineVolume(enabled: Boolean, handleKeys: Boolean, promise: Promise) {
        try {
            // The promise resolves with the status read after the change, not with the arguments
            // passed in.
            FineVolume.setEnabled(reactContext, enabled, handleKeys)
            promise.resolve(toMap(FineVolume.status()))
        } catch (t: Throwable) {
            promise.reject("GAIN_ERROR", t.message, t)
        }
    }

    @ReactMethod
    fun setFineVolumeLevel(percent: Int, promise: Promise) {
        try {
            FineVolume.setLevel(percent)
            promise.resolve(toMap(FineVolume.status()))
        } catch (t: Throwable) {
            promise.reject("GAIN_ERROR", t.message, t)
        }
    }

    /**
     * Sends {level, byKeys} as a FineVolume event, and any failure is dropped without logging.
     */
    private fun emitFineVolume(level: Int, byKeys: Boolean) {
        try {
            val map = Arguments.createMap()
            map.putInt("level", level)
            map.putBoolean("byKeys", byKeys)
            reactContext.getJSModule<DeviceEventManagerModule.RCTDeviceEventEmitter>(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                )
                .emit("FineVolume", map)
        } catch (_: Throwable) {
        }
    }

    @ReactMethod
    fun refreshFineVolume(promise: Promise) {
        FineVolume.refresh()
        promise.resolve(toMap(FineVolume.status()))
    }

    /**
     * An unrecognised mode string such as "album" maps to 0, which is off.
     */
    @ReactMethod
    fun setReplayGain(mode: String, preferAlbum: Boolean, promise: Promise) {
        // 0 = off, 1 = gain, 2 = gain without clipping, 3 = clipping prevention only
        val m = when (mode) {
            "gain" -> 1
            "gainNoClip" -> 2
            "noClip" -> 3
            else -> 0
        }
        // The fields change under one lock, so a reader holding the same lock never sees a new
        // mode paired with an old flag. updatedAt is incremented on every call, even when
        // the values are unchanged.
        synchronized(ReplayGainHelper) {
            ReplayGainHelper.mode = m
            ReplayGainHelper.preferAlbum = preferAlbum
            ReplayGainHelper.updatedAt++
        }
        // The log shows the mode string as received, so an unknown value appears as given even
        // though 0 was stored.
        AudioReport.log("ReplayGain", "setting: $mode, ${if (preferAlbum) "album" else "track"} values first")
        promise.resolve(true)
    }

    @ReactMethod
    fun signalStatus(promise: Promise) {
        try {
            val map = Arguments.createMap()
            val processorStats = EqManager.getStats(SystemClock.elapsedRealtime())
            // processor is sent as an explicit null when EqManager has no stats, so the key is
            // present either way.
            if (processorStats == null) map.putNull("processor") else map.putMap("processor", toMap(processorStats))
            map.putMap("volume", toMap(FineVolume.status()))

            val nativeMap = Arguments.createMap()
            nativeMap.putString("via", AudioSupport.outputRoute)
            nativeMap.putInt("sampleRate", AudioSupport.outputSampleRate)
            nativeMap.putInt("channels", AudioSupport.outputChannels)
            nativeMap.putString("encoding", AudioSupport.outputEncoding)
            map.putMap("native", nativeMap)

            val exoMap = Arguments.createMap()
            exoMap.putInt("sampleRate", AudioSupport.lastPcmRate)
            exoMap.putInt("channels", AudioSupport.lastPcmChannels)
            // The key format carries lastPcmBitDepth.
            exoMap.putInt("format", AudioSupport.lastPcmBitDepth)
            map.putMap("exo", exoMap)

            val am = reactContext.getSystemService(android.content.Context.AUDIO_SERVICE) as? AudioManager
            map.putInt(
                "mixerRate",
                try {
                    // getProperty returns a string, and a missing value, a non-numeric value or
                    // any exception all give 0.
                    am?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 0
                } catch (_: Throwable) {
                    0
                }
            )
            // The volume keys are left out when no AudioManager is available. If
            // getStreamMaxVolume throws after mediaVolume is set, mediaVolume appears without
            // mediaVolumeMax.
            try {
                am?.let {
                    map.putInt("mediaVolume", it.getStreamVolume(AudioManager.STREAM_MUSIC))
                    map.putInt("mediaVolumeMax", it.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                }
            } catch (_: Throwable) { }
            promise.resolve(map)
        } catch (t: Throwable) {
            // Rejects only when building the rest of the map throws.
            promise.reject("GAIN_ERROR", t.message, t)
        }
    }
}
