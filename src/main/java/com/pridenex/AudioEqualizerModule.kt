/*
 * Bridges the JavaScript equalizer API to EqManager, which holds the parametric configuration.
 * setParametric is the only method here that changes EqManager; initialize, getInfo and
 * getBandLevel read its currentConfig back. The older fixed-band calls answer with fixed values or
 * echo their arguments. selfTest asks EqManager for the response at given frequencies on a worker
 * thread and returns it as an array. Malformed entries from JavaScript are skipped or replaced
 * with defaults instead of failing the call.
 */
package com.pridenex

import android.content.Context
import android.media.AudioManager
import android.util.Log
import app.audio.EqBand
import app.audio.EqManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

class AudioEqualizerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "AudioEqualizer"
        /**
         * Ten fixed centre frequencies, reported by initialize for the older band-based API.
         */
        private val LEGACY_CENTRES = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

        private fun runSelfTest(freqs: DoubleArray, sampleRate: Int, promise: Promise) {
            try {
                val response = EqManager.frequencyResponse(freqs, sampleRate)
                val out = Arguments.createArray()
                for (db in response) {
                    // A NaN value is sent as null, so JavaScript gets null rather than NaN at that
                    // position.
                    if (db.isNaN()) out.pushNull() else out.pushDouble(db)
                }
                promise.resolve(out)
            } catch (e: Throwable) {
                Log.e(TAG, "selfTest failed: ${e.message}", e)
                promise.reject("EQ_SELF_TEST", "EQ self-test failed: ${e.message}", e)
            }
        }
    }

    override fun getName() = "AudioEqualizerModule"

    /**
     * A missing key, or a value of another type including null, yields fallback instead of
     * throwing.
     */
    private fun numberOr(map: ReadableMap, key: String, fallback: Double): Double =
        if (map.hasKey(key) && map.getType(key) == ReadableType.Number) map.getDouble(key) else fallback

    private fun stringOrNull(map: ReadableMap, key: String): String? =
        if (map.hasKey(key) && map.getType(key) == ReadableType.String) map.getString(key) else null

    /**
     * Kept only in this module: setPreamp and getPreamp never reach EqManager, whose preamp is set
     * through setParametric and reported by getInfo.
     */
    private var legacyPreampDb = 0.0

    @ReactMethod
    fun setParametric(enabled: Boolean, preampDb: Double, bands: ReadableArray, promise: Promise) {
        try {
            // Entries that are not maps, or are null, are skipped rather than coerced.
            val peaks = ArrayList<EqBand>()
            for (i in 0 until bands.size()) {
                if (bands.getType(i) != ReadableType.Map) continue
                val band = bands.getMap(i) ?: continue
                peaks.add(
                    EqBand(
                        type = EqManager.parseFilterType(stringOrNull(band, "type")),
                        frequency = numberOr(band, "freq", Double.NaN),
                        gainDb = numberOr(band, "gain", 0.0),
                        q = numberOr(band, "q", 0.7071067811865476),
                    )
                )
            }
            // The filtered band list goes to EqManager in one call, together with the enabled flag
            // and preamp.
            EqManager.updateConfig(enabled, preampDb, peaks)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "setParametric failed: ${e.message}", e)
            promise.reject("EQ_ERROR", "Failed to set the parametric EQ: ${e.message}", e)
        }
    }

    @ReactMethod
    fun setPreamp(db: Double, promise: Promise) {
        legacyPreampDb = db
        promise.resolve(db)
    }

    @ReactMethod
    fun getPreamp(promise: Promise) {
        promise.resolve(legacyPreampDb)
    }

    /**
     * This and the following legacy setters resolve with fixed values or their own arguments and
     * leave EqManager untouched.
     */
    @ReactMethod
    fun usePreset(index: Int, promise: Promise) {
        promise.resolve(null)
    }

    @ReactMethod
    fun setBassBoost(strength: Int, promise: Promise) {
        promise.resolve(0)
    }

    @ReactMethod
    fun setVirtualizer(strength: Int, promise: Promise) {
        promise.resolve(0)
    }

    @ReactMethod
    fun initialize(audioSessionId: Int, promise: Promise) {
        val res = Arguments.createMap()
        // Band count and frequencies describe the fixed legacy table, while isEnabled comes from
        // the live EqManager configuration.
        res.putInt("numberOfBands", LEGACY_CENTRES.size)
        res.putInt("minLevel", -2400)
        res.putInt("maxLevel", 2400)
        res.putInt("audioSessionId", audioSessionId)
        res.putBoolean("hasControl", true)
        res.putBoolean("isEnabled", EqManager.currentConfig.eqEnabled)
        res.putBoolean("parametric", true)
        res.putInt("maxBands", 32)
        val freqs = Arguments.createArray()
        LEGACY_CENTRES.forEach { freqs.pushInt(it) }
        res.putArray("centerFrequencies", freqs)
        res.putArray("presets", Arguments.createArray())
        promise.resolve(res)
    }

    @ReactMethod
    fun release(promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun setEnabled(isEnabled: Boolean, promise: Promise) {
        promise.resolve(isEnabled)
    }

    @ReactMethod
    fun getBandLevel(band: Int, promise: Promise) {
        // An index out of range, negative ones included, resolves 0.0 through getOrNull.
        promise.resolve(EqManager.currentConfig.peaks.getOrNull(band)?.gainDb ?: 0.0)
    }

    @ReactMethod
    fun setBandLevel(band: Int, dB: Double, promise: Promise) {
        promise.resolve(dB)
    }

    @ReactMethod
    fun setBandLevels(bandLevels: ReadableArray, promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun getInfo(promise: Promise) {
        val cfg = EqManager.currentConfig
        val bands = Arguments.createArray()
        cfg.peaks.forEachIndexed { index, peak ->
            val band = Arguments.createMap()
            band.putInt("index", index)
            // A non-finite frequency, such as the NaN default from setParametric, is reported as
            // 0; finite values are truncated, so 99.9 gives 99.
            band.putInt("centerFreq", if (peak.frequency.isFinite()) peak.frequency.toInt() else 0)
            band.putDouble("currentLevel", peak.gainDb)
            band.putInt("minFreq", 10)
            band.putInt("maxFreq", 24000)
            band.putString(
                "type",
                when (peak.type) {
                    0 -> "peak"
                    1 -> "lowShelf"
                    2 -> "highShelf"
                    else -> "peak"
                }
            )
            band.putDouble("q", peak.q)
            bands.pushMap(band)
        }
        val info = Arguments.createMap()
        info.putInt("numberOfBands", cfg.peaks.size)
        info.putInt("minLevel", -2400)
        info.putInt("maxLevel", 2400)
        info.putBoolean("isEnabled", cfg.eqEnabled)
        info.putDouble("preampDb", cfg.preampDb)
        info.putArray("bands", bands)
        promise.resolve(info)
    }

    @ReactMethod
    fun generateSessionId(promise: Promise) {
        try {
            // A missing service or a failing call rejects with SESSION_ERROR.
            val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            promise.resolve(am.generateAudioSessionId())
        } catch (e: Exception) {
            promise.reject("SESSION_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun selfTest(freqs: ReadableArray, sampleRate: Int, promise: Promise) {
        // A non-positive rate is rejected here, before any thread is started.
        if (sampleRate <= 0) {
            promise.reject("EQ_SELF_TEST", "sampleRate must be positive")
            return
        }
        // Values are copied into a plain DoubleArray on the calling thread, so the worker never
        // reads the ReadableArray; non-number entries become NaN.
        val frequencies = DoubleArray(freqs.size()) {
            if (freqs.getType(it) == ReadableType.Number) freqs.getDouble(it) else Double.NaN
        }
        // Computed on a worker thread, off the UI thread.
        Thread({ runSelfTest(frequencies, sampleRate, promise) }, "PrideNex-EqSelfTest").start()
    }
}
