package com.pridenex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.net.toUri
import app.audio.ModuleThreadFactory
import app.audio.ReplayGainHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.util.concurrent.Executors

class FolderBrowserModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    // All tree walks run on this single daemon worker so the bridge thread never
    // blocks, and they queue one at a time instead of spawning threads per batch.
    private val walker = Executors.newSingleThreadExecutor { runnable ->
        ModuleThreadFactory(1).newThread(runnable)
    }

    /**
     * This is separate from `walker` so folder listings are not queued behind a long audio walk.
     * Both audio walks share `walker` and run one after the other.
     */
    private val lister = Executors.newSingleThreadExecutor { runnable ->
        ModuleThreadFactory(2).newThread(runnable)
    }

    override fun getName(): String {
        return "FolderBrowserModule"
    }

    /** Lets both workers go, once their queued work is done, when the module is torn down. */
    override fun invalidate() {
        walker.shutdown()
        lister.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun getFolderName(folderUri: String, promise: Promise) {
        try {
            val uri = folderUri.toUri()
            
            // Try to get tree document ID first, fall back to document ID
            val documentId = try {
                DocumentsContract.getTreeDocumentId(uri)
            } catch (e: Exception) {
                DocumentsContract.getDocumentId(uri)
            }
            
            var folderName = "Unknown"
            if (documentId != null) {
                // Documents IDs are usually "primary:Music/MyFolder"
                val parts = documentId.split("/", ":")
                // simple reverse iteration for parts that have length > 0
                folderName = parts.findLast { it.isNotEmpty() } ?: "Unknown"
            }
            
            promise.resolve(folderName)
        } catch (e: Exception) {
            // Any failure resolves "Unknown". This method never rejects.
            promise.resolve("Unknown")
        }
    }

    @ReactMethod
    fun listSubfolders(folderUri: String, promise: Promise) {
        // List on the single lister worker so bursts of calls queue instead of
        // spawning a thread each; the resolved Promise is callable from any thread.
        lister.execute { 
            guarded(promise) {
                listSubfoldersNow(folderUri, promise)
            }
        }
    }

    @ReactMethod
    fun openAllFilesAccess(promise: Promise) {
        // Below R, or when MANAGE_EXTERNAL_STORAGE is not in the manifest, this resolves false
        // without opening any screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !allFilesDeclared()) {
            promise.resolve(false)
            return
        }
        val appSpecific = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            "package:${reactApplicationContext.packageName}".toUri()
        )
        val generic = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        // The app-specific settings page is tried first, then the generic list. The promise
        // resolves true as soon as either activity starts.
        for (intent in listOf(appSpecific, generic)) {
            try {
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactApplicationContext.startActivity(intent)
                promise.resolve(true)
                return
            } catch (e: Throwable) {
                // Try the next intent.
            }
        }
        promise.resolve(false)
    }

    @ReactMethod
    fun deviceWalkStatus(promise: Promise) {
        guarded(promise) {
            val sdk = Build.VERSION.SDK_INT
            val rSupports = sdk >= Build.VERSION_CODES.R
            promise.resolve(Arguments.createMap().apply {
                putBoolean("walkable", deviceWalkable())
                // allFilesDeclared is reported only on R and later, since the permission does not
                // exist below that.
                putBoolean("allFilesDeclared", rSupports && allFilesDeclared())
                putBoolean(
                    "allFilesGranted",
                    rSupports && Environment.isExternalStorageManager()
                )
                putInt("android", sdk)
            })
        }
    }

    @ReactMethod
    fun walkDeviceAudio(rootKey: String, extensions: ReadableArray, promise: Promise) {
        walker.execute { guarded(promise) {
            // Null entries are dropped. Entries are lowercased to match the lowercased file
            // extension.
            val wanted = HashSet<String>()
            for (i in 0 until extensions.size()) {
                extensions.getString(i)?.let { wanted.add(it.lowercase()) }
            }
            val files = Arguments.createArray()
            var walked = false
            // Without storage access the result is { walked: false, files: [] }, with no error.
            if (deviceWalkable()) {
                for (volume in storageRoots()) {
                    // Volumes are walked independently; the device root counts as
                    // walked when ANY volume is walkable.
                    if (walkVolume(volume, rootKey, wanted, files)) {
                        walked = true
                    }
                }
            }
            // Exactly { walked, files }.
            promise.resolve(Arguments.createMap().apply {
                putBoolean("walked", walked)
                putArray("files", files)
            })
        } }
    }

    /**
     * Any Throwable, including Errors, becomes a FOLDER_ERROR rejection instead of escaping on the
     * worker thread.
     */
    private inline fun guarded(promise: Promise, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            promise.reject("FOLDER_ERROR", t.message, t)
        }
    }

    /**
     * On R and later only all-files access counts. Below R, READ_EXTERNAL_STORAGE is enough.
     */
    private fun deviceWalkable(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            hasStorageRead()
        }

    private fun allFilesDeclared(): Boolean = try {
        val info = reactApplicationContext.packageManager
            .getPackageInfo(reactApplicationContext.packageName, PackageManager.GET_PERMISSIONS)
        info.requestedPermissions?.contains(ALL_FILES_PERMISSION) == true
    } catch (e: Throwable) {
        false
    }

    private fun hasStorageRead(): Boolean =
        reactApplicationContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    private fun storageRoots(): List<File> {
        // The LinkedHashSet keeps the primary volume first and collapses it when the derived root
        // has the same path.
        val roots = LinkedHashSet<File>()
        // The documented primary volume, when present at all.
        Environment.getExternalStorageDirectory()?.let { roots.add(it) }
        // Derive every volume from getExternalFilesDirs(null): it lists each
        // mounted volume under <volume>/Android/data/<pkg>/files, so the volume
        // root is everything before "/Android/data/".
        try {
            for (dir in reactApplicationContext.getExternalFilesDirs(null)) {
                if (dir == null) continue
                val path = dir.absolutePath ?: continue
                val cut = path.indexOf("/Android/data/")
                // A derived root is added only when the marker has a non-empty prefix.
                // "/storage/ABCD-1234/Android/data/com.pridenex/files" gives "/storage/ABCD-1234".
                if (cut > 0) roots.add(File(path.substring(0, cut)))
            }
        } catch (e: Throwable) {
            // Nothing to add.
        }
        return roots.toList()
    }

    private fun walkVolume(
        root: File,
        rootKey: String,
        wanted: Set<String>,
        out: WritableArray
    ): Boolean {
        if (!root.isDirectory || !root.canRead()) return false
        var walked = false
        val stack = ArrayDeque<File>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            // listFiles() yields null when the read fails; the volume counts as
            // walked only when its root directory lists.
            val entries = dir.listFiles() ?: continue
            // Identity comparison works because `root` is the very File object pushed first. Only
            // a successful listing of it marks the volume walked.
            if (dir === root) walked = true
            // A directory holding .nomedia is skipped together with everything under it.
            if (entries.any { it.name == ".nomedia" }) {
                continue
            }
            for (child in entries) {
                val name = child.name
                if (child.isDirectory) {
                    // Hidden directories are never descended into. walkFileTree and
                    // walkDocumentTree have no such filter.
                    if (name.startsWith(".")) continue
                    // "Android" is skipped only directly under the volume root. A folder with that
                    // name deeper down is still walked.
                    if (dir === root && name == "Android") continue
                    stack.addLast(child)
                    continue
                }
                // Extension from the last dot, lowercased, dot included. Files with
                // no extension or only a leading dot are skipped.
                val dot = name.lastIndexOf('.')
                if (dot <= 0) continue
                // The extension keeps its dot, so the requested extensions must be given as
                // ".mp3", not "mp3". Both sides are lowercased, so ".MP3" on disk matches.
                val ext = name.substring(dot).lowercase()
                if (ext !in wanted) continue
                out.pushMap(Arguments.createMap().apply {
                    putString("name", name)
                    putString("uri", "file://${child.absolutePath}")
                    putString("path", child.absolutePath)
                    putString("root", rootKey)
                    putDouble("size", child.length().toDouble())
                    putDouble("modified", child.lastModified().toDouble())
                })
            }
        }
        return walked
    }

    // Walks a list of granted roots and returns the audio files under them.
    // content:// roots are walked through SAF; plain paths through a covering
    // granted tree when there is one, else through the file system.
    @ReactMethod
    fun walkAudioFiles(roots: ReadableArray, extensions: ReadableArray, promise: Promise) {
        // Dispatch to the single walker worker and return immediately so the UI
        // (and JS thread) stays free while the tree is walked.
        walker.execute {
            guarded(promise) {
                walkAudioFilesNow(roots, extensions, promise)
            }
        }
    }

    private fun walkAudioFilesNow(roots: ReadableArray, extensions: ReadableArray, promise: Promise) {
        try {
            val wanted = HashSet<String>()
            for (i in 0 until extensions.size()) {
                extensions.getString(i)?.let { wanted.add(it.lowercase()) }
            }
            val files = Arguments.createArray()
            val rootResults = Arguments.createArray()
            for (i in 0 until roots.size()) {
                // A null root is skipped entirely and gets no entry in `roots`.
                val rootUri = roots.getString(i) ?: continue
                val rootEntry = Arguments.createMap().apply { putString("uri", rootUri) }
                if (rootUri.startsWith("content://")) {
                    val treeUri = rootUri.toUri()
                    val treeDocId = try {
                        DocumentsContract.getTreeDocumentId(treeUri)
                    } catch (e: Exception) {
                        null
                    }
                    // When the tree id cannot be parsed, the raw URI stands in as the path and the
                    // root reports unreadable.
                    rootEntry.putString("path", treeDocId?.let { documentIdToPath(it) } ?: rootUri)
                    rootEntry.putBoolean(
                        "readable",
                        treeDocId != null && walkDocumentTree(treeUri, rootUri, wanted, files)
                    )
                } else {
                    val localPath = ReplayGainHelper.filePath(rootUri)
                    rootEntry.putString("path", localPath)
                    val treeDocId = pathToDocumentId(localPath)
                    val tree = treeDocId?.let {
                        DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, it)
                    }
                    // A raw path under SAF-only storage is only reachable via its
                    // tree document id against an already-granted tree.
                    val coveredByGrant = tree != null && treeDocId != null &&
                        grantedTreeFor(tree, treeDocId) != tree
                    // coveredByGrant is true only when a persisted read grant covers treeDocId.
                    // grantedTreeFor hands back the requested URI unchanged when nothing covers
                    // it, so inequality is the signal. Otherwise the root is walked as a plain
                    // directory.
                    rootEntry.putBoolean(
                        "readable",
                        if (coveredByGrant) {
                            walkDocumentTree(tree, rootUri, wanted, files)
                        } else {
                            walkFileTree(localPath, rootUri, wanted, files)
                        }
                    )
                }
                // There is one entry per non-null root, in input order, each with uri, path and
                // readable.
                rootResults.pushMap(rootEntry)
            }
            promise.resolve(Arguments.createMap().apply {
                putArray("files", files)
                putArray("roots", rootResults)
            })
        } catch (e: Exception) {
            promise.reject("WALK_ERROR", e.message, e)
        }
    }

    private fun walkFileTree(
        startPath: String,
        rootUri: String,
        wanted: Set<String>,
        out: WritableArray
    ): Boolean {
        val startDir = File(startPath)
        if (!startDir.isDirectory || !startDir.canRead()) return false
        var readAny = false
        val stack = ArrayDeque<File>()
        stack.add(startDir)
        while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            // A null listFiles is a failed read of some directory, not proof the
            // tree is unreachable. Only the start directory reporting nothing
            // means the tree itself is unreachable.
            val children = dir.listFiles() ?: continue
            readAny = true
            for (entry in children) {
                if (entry.isDirectory) {
                    stack.add(entry)
                    continue
                }
                val name = entry.name
                val dot = name.lastIndexOf('.')
                if (dot < 0) continue
                val ext = name.substring(dot).lowercase()
                if (ext !in wanted) continue
                out.pushMap(Arguments.createMap().apply {
                    putString("name", name)
                    putString("uri", "file://${entry.absolutePath}")
                    putString("path", entry.absolutePath)
                    putString("root", rootUri)
                    putDouble("size", entry.length().toDouble())
                    putDouble("modified", entry.lastModified().toDouble())
                })
            }
        }
        return readAny
    }

    /**
     * Maps a raw path to an external-storage document id after trimming trailing slashes.
     * "/sdcard/" gives "primary:", and "/storage/emulated/0/Music" gives "primary:Music".
     * "/storage/ABCD-1234/Audio" gives "ABCD-1234:Audio", and "/storage/ABCD-1234" gives
     * "ABCD-1234:". Any other path yields null.
     */
    private fun pathToDocumentId(path: String): String? {
        val norm = path.trimEnd('/')
        // Branch order matters. The emulated and /sdcard forms must match before the generic
        // /storage/ rule, or "/storage/emulated/0/Music" would become "emulated:0/Music".
        return when {
            norm == "/storage/emulated/0" || norm == "/sdcard" -> "primary:"
            norm.startsWith("/storage/emulated/0/") ->
                "primary:" + norm.removePrefix("/storage/emulated/0/")
            norm.startsWith("/sdcard/") -> "primary:" + norm.removePrefix("/sdcard/")
            norm.startsWith("/storage/") -> {
                val rest = norm.removePrefix("/storage/")
                val slash = rest.indexOf('/')
                if (slash < 0) "$rest:" else "${rest.substring(0, slash)}:${rest.substring(slash + 1)}"
            }
            else -> null
        }
    }

    /**
     * Splits at the first colon only. "primary:Music/x" gives "/storage/emulated/0/Music/x",
     * "primary:" gives "/storage/emulated/0/" with a trailing slash, and an id with no colon gives
     * null.
     */
    private fun documentIdToPath(documentId: String): String? {
        val colon = documentId.indexOf(':')
        if (colon < 0) return null
        val volume = documentId.substring(0, colon)
        val relative = documentId.substring(colon + 1)
        return if (volume == "primary") {
            "/storage/emulated/0/$relative"
        } else {
            "/storage/$volume/$relative"
        }
    }

    /**
     * Returns the first persisted read grant, with the same authority, whose tree covers
     * requestedDocId, else `requested` itself. A granted "primary:Music" covers "primary:Music"
     * and "primary:Music/Rock" but not "primary:Musicals". A volume root "primary:" already ends
     * in ':' and covers every id on that volume.
     */
    private fun grantedTreeFor(requested: Uri, requestedDocId: String): Uri {
        for (permission in reactApplicationContext.contentResolver.persistedUriPermissions) {
            val uri = permission.uri
            if (!permission.isReadPermission || uri.authority != requested.authority) continue
            val grantedDocId = try {
                DocumentsContract.getTreeDocumentId(uri)
            } catch (e: Exception) {
                continue
            }
            // The separator matters here. Without the trailing '/', a grant on "primary:Music"
            // would also match the sibling "primary:Musicals".
            val prefix = if (grantedDocId.endsWith(":")) grantedDocId else "$grantedDocId/"
            if (requestedDocId == grantedDocId || requestedDocId.startsWith(prefix)) {
                return uri
            }
        }
        return requested
    }

    private fun walkDocumentTree(
        rootTree: Uri,
        rootUri: String,
        wanted: Set<String>,
        out: WritableArray
    ): Boolean {
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            OpenableColumns.DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            OpenableColumns.SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        )
        val rootDocId = DocumentsContract.getTreeDocumentId(rootTree)
        // Query children under the granted tree that covers the requested subtree.
        val tree = grantedTreeFor(rootTree, rootDocId)
        val stack = ArrayDeque<String>()
        stack.add(rootDocId)
        // Only the start root resolving to "no cursor" means SAF reads nothing
        // here; a null deeper in the walk just skips that subfolder.
        var readAny = false
        while (stack.isNotEmpty()) {
            val parentDocId = stack.removeLast()
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId)
            val cursor = try {
                reactApplicationContext.contentResolver.query(childrenUri, columns, null, null, null)
            } catch (e: Exception) {
                android.util.Log.w("FolderBrowser", "Cannot read $parentDocId: ${e.message}")
                null
            }
            if (cursor == null) {
                if (!readAny) return false
                continue
            }
            readAny = true
            cursor.use {
                val idCol = it.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameCol = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val mimeCol = it.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                val sizeCol = it.getColumnIndex(OpenableColumns.SIZE)
                val modifiedCol = it.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                // If a required column is missing, the cursor's rows are skipped, yet the
                // directory still counts as read.
                if (idCol < 0 || nameCol < 0 || mimeCol < 0) return@use
                while (it.moveToNext()) {
                    val documentId = it.getString(idCol) ?: continue
                    val mime = it.getString(mimeCol)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        stack.addLast(documentId)
                        continue
                    }
                    val name = it.getString(nameCol) ?: continue
                    val dot = name.lastIndexOf('.')
                    // Unlike walkVolume, a name that is only a leading-dot extension such as
                    // ".mp3" is accepted here, and likewise in walkFileTree.
                    if (dot < 0) continue
                    val ext = name.substring(dot).lowercase()
                    if (ext !in wanted) continue
                    out.pushMap(Arguments.createMap().apply {
                        putString("name", name)
                        // The file URI is built on the granted tree so it stays openable under
                        // that grant.
                        putString("uri", DocumentsContract.buildDocumentUriUsingTree(tree, documentId).toString())
                        // The document id maps back to a real path
                        // (primary:Music/x -> /storage/emulated/0/Music/x).
                        // Fall back to the bare name for an id with no volume form.
                        putString("path", documentIdToPath(documentId) ?: name)
                        putString("root", rootUri)
                        // Size and modified time fall back to 0 when the provider omits the column
                        // or leaves it null.
                        putDouble("size", if (sizeCol >= 0 && !it.isNull(sizeCol)) it.getLong(sizeCol).toDouble() else 0.0)
                        putDouble("modified", if (modifiedCol >= 0 && !it.isNull(modifiedCol)) it.getLong(modifiedCol).toDouble() else 0.0)
                    })
                }
            }
        }
        return readAny
    }

    @ReactMethod
    fun persistFolderAccess(uri: String, promise: Promise) {
        try {
            // Real paths have no provider grant to extend.
            if (!uri.startsWith("content://")) {
                promise.resolve(true)
                return
            }
            val parsed = uri.toUri()

            // Request persisted READ permission (not write - we don't need it)
            val contentResolver = reactApplicationContext.contentResolver
            val persistedUris = contentResolver.persistedUriPermissions

            // Skip when a read grant for this exact URI is already persisted.
            val hasPermission = persistedUris.any { p ->
                p.uri == parsed && p.isReadPermission
            }
            if (!hasPermission) {
                // This throws when the URI was not granted with a persistable flag. That is caught
                // below and reported as false.
                contentResolver.takePersistableUriPermission(
                    parsed,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            promise.resolve(true)
        } catch (e: Exception) {
            // Report the failure as false rather than rejecting.
            android.util.Log.w("FolderBrowser", "Could not persist $uri: ${e.message}")
            promise.resolve(false)
        }
    }

    private fun listSubfoldersNow(folderUri: String, promise: Promise) {
        try {
            val treeUri = folderUri.toUri()
            val results = Arguments.createArray()
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val childrenUri =
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
            val columns = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                OpenableColumns.DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE
            )

            val cursor = reactApplicationContext.contentResolver
                .query(childrenUri, columns, null, null,
                    "${OpenableColumns.DISPLAY_NAME} ASC")
            // A null cursor yields an empty array.
            cursor?.use {
                val docIdCol =
                    it.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameCol = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                val mimeCol =
                    it.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)

                while (it.moveToNext()) {
                    val mimeType = it.getString(mimeCol)
                    if (mimeType != DocumentsContract.Document.MIME_TYPE_DIR) continue
                    val subDocId = it.getString(docIdCol)
                    val displayName = it.getString(nameCol)
                    // Each subfolder is returned as its own tree URI rooted at its document id.
                    val subFolderUri =
                        DocumentsContract.buildTreeDocumentUri(treeUri.authority, subDocId)
                    
                    // Convert SAF documentId to filesystem path
                    val filesystemPath = if (subDocId.contains(":")) {
                        val parts = subDocId.split(":")
                        if (parts.size >= 2) {
                            val volumeId = parts[0]
                            val relativePath = parts[1]
                            // Map volume ID to path
                            if (volumeId == "primary") {
                                "/storage/emulated/0/$relativePath"
                            } else {
                                // For external SD cards like "2A7B-E038"
                                "/storage/$volumeId/$relativePath"
                            }
                        } else null
                    } else null

                    results.pushMap(Arguments.createMap().apply {
                        putString("name", displayName)
                        putString("uri", subFolderUri.toString())
                        putString("documentId", subDocId)
                        // Ids without a colon get an empty path rather than null.
                        putString("path", filesystemPath ?: "")
                    })
                }
            }

            promise.resolve(results)
        } catch (e: Exception) {
            promise.reject("FOLDER_ERROR", e.message, e)
        }
    }

    companion object {
        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
        private const val ALL_FILES_PERMISSION = Manifest.permission.MANAGE_EXTERNAL_STORAGE

        @JvmStatic
        fun newWalkerThread(runnable: Runnable): Thread = Thread(runnable, "pridenex-folder-walk").apply { isDaemon = true }

        @JvmStatic
        fun newListerThread(runnable: Runnable): Thread = Thread(runnable, "pridenex-folder-list").apply { isDaemon = true }
    }
}
