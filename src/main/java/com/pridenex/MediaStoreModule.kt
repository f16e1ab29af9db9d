package com.pridenex

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Reads the device's audio collection (MediaStore) for the JS side. */
class MediaStoreModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        @JvmStatic
        fun newMediaStoreThread(runnable: Runnable): Thread =
            Thread(runnable, "pridenex-mediastore").apply { isDaemon = true }

        @JvmStatic
        fun uriFor(volume: String): Uri = android.provider.MediaStore.Audio.Media.getContentUri(volume)

        @JvmStatic
        fun runRequest(module: MediaStoreModule, promise: Promise) {
            promise.reject("MediaStore", "not yet")
        }
    }

    override fun getName() = "MediaStoreModule"
}
