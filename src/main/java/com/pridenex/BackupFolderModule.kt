package com.pridenex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Base64

import app.audio.ModuleThreadFactory
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads and writes backup files in a folder the user picked with Android's document picker.
 *
 * Folders are tree URIs passed around as strings rather than held here.
 */
class BackupFolderModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        private const val TAG = "BackupFolder"
        /**
         * Identifies the picker's result in onActivityResult; must differ from other request codes
         * used by the same activity.
         */
        private const val PICK_FOLDER = 47311
        /**
         * Every backup is created with this generic type, whatever its name.
         */
        private const val MIME = "application/octet-stream"

        /**
         * What we ask Android to remember for the picked folder: reading, and writing. Used both on
         * the picker intent and when persisting; only what was granted can be persisted.
         */
        private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION

        @JvmStatic
        fun newBackupThread(r: Runnable): Thread = Thread(r, "pridenex-backup-io").apply { isDaemon = true }
    }

    /** One file at a time, off the bridge, on a daemon thread. */
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor(ModuleThreadFactory(0))

    /**
     * The one open picker's promise; non-null means a pick is in progress.
     */
    private var pickPromise: Promise? = null

    init { reactContext.addActivityEventListener(this) }

    override fun getName() = "BackupFolderModule"

    /** Lets the worker go, once its queued work is done, when the module is torn down. */
    override fun invalidate() {
        io.shutdown()
        super.invalidate()
    }

    /** Runs [work] on [io]; anything it throws rejects [promise]. */
    private inline fun background(promise: Promise, crossinline work: () -> Unit) {
        // One thread, so file operations run one at a time in submission order.
        io.execute {
            try {
                work()
            } catch (e: Exception) {
                // work resolves the promise itself; this only covers the throw path.
                promise.reject(TAG, e.message, e)
            }
        }
    }

    /** The module's context, for the task classes outside this class. */
    val context: ReactApplicationContext get() = reactApplicationContext

    /** The document URI of the picked folder itself. */
    fun folderDocument(uri: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))

    /** Opens the picker. Resolves with the tree URI, or null if they pressed back. */
    @ReactMethod
    fun pickFolder(initialUri: String?, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) { promise.reject("NO_ACTIVITY", "PrideNex isn't in front"); return }
        // Only one picker at a time, since there is a single pickPromise.
        if (pickPromise != null) { promise.reject("BUSY", "The folder picker is already open"); return }

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable flag is what lets onActivityResult keep the grant.
        intent.addFlags(FLAGS or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // EXTRA_INITIAL_URI needs API 26; older releases open at the picker's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !initialUri.isNullOrEmpty()) {
            // Open where they've been before.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri))
        }
        // Stored before launching so the result can find it, and cleared if launching throws so
        // the next call isn't BUSY.
        pickPromise = promise
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, PICK_FOLDER)
        } catch (e: Exception) {
            pickPromise = null
            promise.reject("PICKER", e.message, e)
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are not this module's.
        if (requestCode != PICK_FOLDER) return
        // No pending pick means there is nothing to settle.
        val promise = pickPromise ?: return
        // Cleared before settling, so a new pick can start even if the steps below throw.
        pickPromise = null
        val uri = data?.data
        // A cancel or an empty result resolves null, not an error.
        if (resultCode != Activity.RESULT_OK || uri == null) { promise.resolve(null); return }
        try {
            // Without this the grant is gone the moment the process dies.
            reactApplicationContext.contentResolver.takePersistableUriPermission(uri, FLAGS)
            promise.resolve(uri.toString())
        } catch (e: Exception) {
            promise.reject("PERMISSION", e.message, e)
        }
    }

    override fun onNewIntent(intent: Intent) = Unit

    /** Whether a persisted write grant is still held for [treeUri]. */
    @ReactMethod
    fun canWrite(treeUri: String, promise: Promise) {
        background(promise) {
            val tree = Uri.parse(treeUri)
            // Uri equality compares the whole string, so a differently written URI for the same
            // folder gives false.
            promise.resolve(
                reactApplicationContext.contentResolver.persistedUriPermissions
                    .any { it.uri == tree && it.isWritePermission }
            )
        }
    }

    /** Creates [name] in the folder and writes the decoded bytes into it. Resolves with the new file's URI. */
    @ReactMethod
    fun writeFile(treeUri: String, name: String, base64: String, promise: Promise) {
        background(promise) {
            // Invalid base64 throws IllegalArgumentException, which rejects the promise.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val resolver = reactApplicationContext.contentResolver
            // createDocument takes the folder's document URI, not the tree URI itself.
            val doc = DocumentsContract.createDocument(resolver, folderDocument(Uri.parse(treeUri)), MIME, name)
                ?: throw java.io.IOException("Could not create $name")
            resolver.openOutputStream(doc)?.use { it.write(bytes) }
                ?: throw java.io.IOException("Could not open $name")
            // This document URI is what deleteFile, exists and readFile take.
            promise.resolve(doc.toString())
        }
    }

    /** true only if the file was deleted. */
    @ReactMethod
    fun deleteFile(uri: String, promise: Promise) {
        background(promise) {
            promise.resolve(DocumentsContract.deleteDocument(reactApplicationContext.contentResolver, Uri.parse(uri)))
        }
    }

    /** Whether the document at [uri] can still be found. */
    @ReactMethod
    fun exists(uri: String, promise: Promise) {
        // Any query error counts as not found, so exists never rejects.
        background(promise) {
            val found = try {
                // moveToFirst is true only if a row came back; a null cursor gives false.
                reactApplicationContext.contentResolver.query(
                    Uri.parse(uri), arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null
                )?.use { it.moveToFirst() } ?: false
            } catch (e: Exception) {
                false
            }
            promise.resolve(found)
        }
    }

    @ReactMethod
    fun readFile(uri: String, promise: Promise) {
        background(promise) {
            try {
                val bytes = reactApplicationContext.contentResolver.openInputStream(Uri.parse(uri))?.use { stream ->
                    val out = java.io.ByteArrayOutputStream()
                    // The whole file is buffered in memory, then grows by 4/3 as base64; 30,000
                    // bytes become 40,000 characters.
                    val buf = ByteArray(1024 * 16)
                    var n = stream.read(buf)
                    while (n != -1) {
                        out.write(buf, 0, n)
                        n = stream.read(buf)
                    }
                    out.toByteArray()
                } ?: throw Exception("gone")
                // NO_WRAP keeps the string free of line breaks.
                promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
            } catch (e: Exception) {
                // A null message is sent as "gone".
                promise.reject("READ", e.message ?: "gone", e)
            }
        }
    }

}
