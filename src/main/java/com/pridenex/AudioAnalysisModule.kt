package com.pridenex

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.FileInputStream
import java.io.InputStream

/** Measures a track (peaks, clipping, loudness, spectrogram) for the JS side. */
class AudioAnalysisModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        @JvmStatic
        fun runAnalysis(promise: Promise, module: AudioAnalysisModule, path: String, label: String, timeoutMs: Long) {
            promise.reject("AudioAnalysis", "not yet")
        }

        @JvmStatic
        fun openRandomStreamFor(module: AudioAnalysisModule, input: String): Any = FileInputStream(input)

        @JvmStatic
        fun openStreamFor(module: AudioAnalysisModule, input: String): Any = FileInputStream(input) as InputStream
    }

    override fun getName() = "AudioAnalysisModule"
}
