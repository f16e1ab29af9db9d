package com.pridenex

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.audio.FileArtwork
import app.audio.ModuleThreadFactory
import app.audio.PendingGrantListener
import app.audio.ReplayGainHelper
import app.audio.TagException
import app.audio.TagWriteCallback
import app.audio.TagWriteTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.concurrent.Executors
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Writes tags and cover art to audio files with jaudiotagger. Tag keys are FieldKey names in camel
 * case ("title", "albumArtist"); "artwork" takes an image path. A null value clears the tag.
 */
class TagWriterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "TagWriter"
        // Request code of the grant request; PendingGrantListener answers it.
        private const val GRANT_REQUEST = 31335

        @JvmStatic
        fun newTagWriterThread(runnable: Runnable): Thread =
            Thread(runnable, "pridenex-tagwriter").apply { isDaemon = true }

        /** Adds one value of a multi-value tag. */
        @JvmStatic
        fun addTagValue(value: String, values: ArrayList<String>): Any? = values.add(value)

        /** Writes [tags] to each of [files] and hands the per-file results to [callback]. */
        @JvmStatic
        fun runTagWrite(
            module: TagWriterModule, needGrant: List<*>, activity: Activity?, callback: TagWriteCallback,
            files: ArrayList<*>, tags: HashMap<*, *>,
        ) {
            val results = files.map { file ->
                Arguments.createMap().apply {
                    putString("uri", file.toString())
                    try {
                        module.writeFile(file.toString(), tags)
                        putBoolean("success", true)
                    } catch (e: Exception) {
                        putBoolean("success", false)
                        putString("error", e.message ?: e.toString())
                    }
                }
            }
            callback.invoke(results)
        }

        /** Resolves the per-file results: {uri, success, error?} for each file, in order. */
        @JvmStatic
        fun onWriteResult(
            module: TagWriterModule, tags: HashMap<*, *>, files: ArrayList<*>, promise: Promise, results: List<*>,
        ): Any {
            promise.resolve(Arguments.createArray().apply { results.forEach { pushMap(it as WritableMap) } })
            return Unit
        }
    }

    /** Called with the user's answer to the pending grant request. */
    @Volatile
    var pendingGrant: ((Boolean) -> Unit)? = null

    private val writer = Executors.newSingleThreadExecutor(ModuleThreadFactory(7))

    init { reactContext.addActivityEventListener(PendingGrantListener(this)) }

    override fun getName() = "TagWriterModule"

    @ReactMethod
    fun writeTags(files: ReadableArray, tags: ReadableMap, promise: Promise) {
        val fileList = files.toArrayList()
        val tagMap = tags.toHashMap()
        val activity = reactApplicationContext.currentActivity
        // Android 11 and later ask the user before an app writes media that it does not own.
        val needGrant = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) emptyList() else fileList.map { it.toString() }
            .filter { it.startsWith("content://") }.map(Uri::parse)
            .filter {
                reactApplicationContext.checkUriPermission(it, Process.myPid(), Process.myUid(),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED
            }
        val task = TagWriteTask(this, needGrant, activity, TagWriteCallback(this, tagMap, fileList, promise), fileList, tagMap)
        if (needGrant.isEmpty() || activity == null) {
            writer.execute(task)
            return
        }
        pendingGrant = { granted ->
            if (granted) writer.execute(task) else promise.reject("E_DENIED", "Write access was not granted")
        }
        try {
            val request = MediaStore.createWriteRequest(reactApplicationContext.contentResolver, needGrant)
            activity.startIntentSenderForResult(request.intentSender, GRANT_REQUEST, null, 0, 0, 0)
        } catch (e: Exception) {
            pendingGrant = null
            promise.reject(TAG, e.message, e)
        }
    }

    private fun writeFile(uri: String, tags: HashMap<*, *>) {
        if (!uri.startsWith("content://")) return writeTags(File(ReplayGainHelper.filePath(uri)), tags)
        // jaudiotagger writes files, found by their extension: a content uri is written through a copy.
        val resolver = reactApplicationContext.contentResolver
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(Uri.parse(uri)))
        val copy = File.createTempFile("tagwrite", ".$extension", reactApplicationContext.cacheDir)
        try {
            resolver.openInputStream(Uri.parse(uri))!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            writeTags(copy, tags)
            resolver.openOutputStream(Uri.parse(uri), "wt")!!.use { output -> copy.inputStream().use { it.copyTo(output) } }
        } finally {
            copy.delete()
        }
    }

    private fun writeTags(file: File, tags: HashMap<*, *>) {
        val audio = AudioFileIO.read(file)
        val tag = audio.tagOrCreateAndSetDefault
        for ((key, value) in tags) {
            if (key == "artwork") {
                tag.deleteArtworkField()
                if (value != null) tag.setField(FileArtwork(File(ReplayGainHelper.filePath(value.toString()))))
                continue
            }
            val field = try {
                FieldKey.valueOf(key.toString().replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase())
            } catch (e: IllegalArgumentException) {
                throw TagException("Unknown tag $key")
            }
            val values = ArrayList<String>()
            // Numbers come from JS as doubles: 3.0 is written as 3.
            fun text(v: Any?) = if (v is Double && v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            // An array holds the values of a multi-value tag.
            val list = if (value is ReadableArray) value.toArrayList() else value as? List<*>
            if (list != null) list.forEach { addTagValue(text(it), values) } else if (value != null) addTagValue(text(value), values)
            tag.deleteField(field)
            values.forEach { tag.addField(field, it) }
        }
        audio.commit()
    }
}
