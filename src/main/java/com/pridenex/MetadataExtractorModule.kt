package com.pridenex

import app.audio.LyricsExtractor
import app.audio.ModuleThreadFactory
import app.audio.ReplayGainHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.FileInputStream
import java.util.concurrent.Executors
import tags.TagCollector

/** Reads a file's embedded lyrics and tag values (LyricsExtractor does the reading) for the JS side. */
class MetadataExtractorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "MetadataExtractor"

        @JvmStatic
        fun newMetadataThread(runnable: Runnable): Thread =
            Thread(runnable, "pridenex-metadata").apply { isDaemon = true }

        @JvmStatic
        fun newScanThread(runnable: Runnable): Thread =
            Thread(runnable, "pridenex-scan").apply { isDaemon = true }
    }

    private val metadata = Executors.newSingleThreadExecutor(ModuleThreadFactory(4))
    private val scan = Executors.newSingleThreadExecutor(ModuleThreadFactory(5))

    override fun getName() = "MetadataExtractorModule"

    /** Resolves the file's best embedded lyrics (timed LRC first), or null when it has none. */
    @ReactMethod
    fun getLyrics(uri: String, promise: Promise) = metadata.execute {
        try {
            val candidates = ArrayList<String>()
            open(uri).use { LyricsExtractor.readLyricsFromFile(it, candidates, null) }
            // pickBestLyrics throws NoSuchElementException when no candidate passes.
            promise.resolve(try { LyricsExtractor.pickBestLyrics(candidates) } catch (e: NoSuchElementException) { null })
        } catch (e: Exception) {
            promise.reject(TAG, e.message, e)
        }
    }

    /** Resolves the file's tag values as text, under the keys its container gives them. */
    @ReactMethod
    fun getTags(uri: String, promise: Promise) = scan.execute {
        try {
            val tags = open(uri).use { stream ->
                TagCollector { true }.also { LyricsExtractor.readLyricsFromFile(stream, ArrayList(), it) }.tags
            }
            promise.resolve(Arguments.createMap().apply { tags.forEach { (key, value) -> putString(key, value) } })
        } catch (e: Exception) {
            promise.reject(TAG, e.message, e)
        }
    }

    private fun open(uri: String): FileInputStream =
        ReplayGainHelper.openInputStream(reactApplicationContext, uri) ?: throw java.io.FileNotFoundException(uri)
}
