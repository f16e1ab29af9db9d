package com.pridenex

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.audio.ModuleThreadFactory
import app.iter.TransformFunction
import app.modules.TaskRunnable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors

/**
 * Reads the device's audio collection (MediaStore) for the JS side: getAudioFiles resolves one map
 * per row of every shared storage volume: {id, uri, title, artist, album, duration (ms), path,
 * mimeType, size}.
 */
class MediaStoreModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "MediaStore"
        private val COLUMNS = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE,
        )

        @JvmStatic
        fun newMediaStoreThread(runnable: Runnable): Thread =
            Thread(runnable, "pridenex-mediastore").apply { isDaemon = true }

        /** The audio collection of the storage volume named [volume]. */
        @JvmStatic
        fun uriFor(volume: String): Uri = MediaStore.Audio.Media.getContentUri(volume)

        /** Resolves the rows of the audio collection of each mounted shared volume (all of them in one before Android 10). */
        @JvmStatic
        fun runRequest(module: MediaStoreModule, promise: Promise) {
            try {
                val volumes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.getExternalVolumeNames(module.reactContext)
                    else setOf(MediaStore.VOLUME_EXTERNAL)
                val rows = Arguments.createArray()
                for (collection in volumes.map(TransformFunction(16))) {
                    module.reactContext.contentResolver.query(collection as Uri, COLUMNS, null, null, null)?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val id = cursor.getLong(0)
                            rows.pushMap(Arguments.createMap().apply {
                                putDouble("id", id.toDouble())
                                putString("uri", ContentUris.withAppendedId(collection, id).toString())
                                putString("title", cursor.getString(1))
                                putString("artist", cursor.getString(2))
                                putString("album", cursor.getString(3))
                                putDouble("duration", cursor.getLong(4).toDouble())
                                putString("path", cursor.getString(5))
                                putString("mimeType", cursor.getString(6))
                                putDouble("size", cursor.getLong(7).toDouble())
                            })
                        }
                    }
                }
                promise.resolve(rows)
            } catch (e: Exception) {
                promise.reject(TAG, e.message, e)
            }
        }
    }

    private val worker = Executors.newSingleThreadExecutor(ModuleThreadFactory(3))

    override fun getName() = "MediaStoreModule"

    @ReactMethod
    fun getAudioFiles(promise: Promise) {
        worker.execute(TaskRunnable(this, promise, 14))
    }
}
