/*
 * Turns album artwork into colour hints for JavaScript. A data URI, content URI or file reference
 * is read into bytes, decoded at reduced size and handed to Palette, whose swatches come back as
 * "#RRGGBB" strings. Each extract call runs in its own coroutine on the IO dispatcher and settles
 * its promise there.
 */
package com.pridenex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.palette.graphics.Palette
import app.audio.ReplayGainHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class ArtworkColorModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "ArtworkColor"
        /**
         * Target longest side, in pixels, of the downsampled bitmap that Palette analyses.
         */
        private const val TARGET_PX = 128
    }

    override fun getName() = "ArtworkColorModule"

    @ReactMethod
    fun extract(uri: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            extractArtworkColor(this@ArtworkColorModule, uri, promise)
        }
    }

    fun decode(uri: String): Bitmap? {
        val bytes = readBytes(uri) ?: return null
        // The first pass reads only the dimensions, so the sample size is chosen before any pixels
        // are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

        var sample = 1
        var largest = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample while half the remaining side is still at least TARGET_PX, so the
        // longest side ends between 128 and 255; a 1000 px image gives sample 4 and about 250 px.
        // If the bounds pass failed, the size is -1, sample stays 1 and the second decode returns
        // null.
        while (largest / 2 >= TARGET_PX) {
            sample *= 2
            largest /= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun readBytes(uri: String): ByteArray? = when {
        uri.startsWith("data:") -> {
            // The Base64 payload is everything after the first comma; a malformed payload throws
            // and is rejected by extractArtworkColor.
            val comma = uri.indexOf(',')
            if (comma >= 0) {
                Base64.decode(uri.substring(comma + 1), Base64.DEFAULT)
            } else {
                null
            }
        }
        uri.startsWith("content://") ->
            reactContext.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
        else -> {
            // Any other string is turned into a path; a missing file gives null, so the promise
            // resolves null.
            File(ReplayGainHelper.filePath(uri)).takeIf { it.exists() }?.readBytes()
        }
    }

    fun hex(swatch: Palette.Swatch?): String? =
        swatch?.let { "#%06X".format(it.rgb and 0xFFFFFF) }
}

/**
 * Resolves the artwork's Palette swatches as "#RRGGBB" strings (null for a swatch it lacks), or
 * null when the artwork cannot be read or decoded.
 */
fun extractArtworkColor(module: ArtworkColorModule, uri: String, promise: Promise) {
    try {
        val bitmap = module.decode(uri) ?: return promise.resolve(null)
        val palette = Palette.from(bitmap).generate()
        promise.resolve(Arguments.createMap().apply {
            putString("dominant", module.hex(palette.dominantSwatch))
            putString("vibrant", module.hex(palette.vibrantSwatch))
            putString("darkVibrant", module.hex(palette.darkVibrantSwatch))
            putString("lightVibrant", module.hex(palette.lightVibrantSwatch))
            putString("muted", module.hex(palette.mutedSwatch))
            putString("darkMuted", module.hex(palette.darkMutedSwatch))
            putString("lightMuted", module.hex(palette.lightMutedSwatch))
        })
    } catch (e: Exception) {
        promise.reject("ArtworkColor", e.message, e)
    }
}
