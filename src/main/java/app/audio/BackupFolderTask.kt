/*
 * Runs one storage operation on a document URI and settles a React Native promise with its result.
 * The op code picks the work: check that a granted backup folder still exists, delete a document,
 * check that a document exists, or read a whole document as Base64. Expected negatives, such as a
 * missing grant, a failed query or a failed delete, resolve the promise with false. Unexpected
 * throwables are logged and reject errorPromise with code "BACKUP_FOLDER".
 */
package app.audio

import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import android.util.Log
import app.activity.DiagLog
import com.facebook.react.bridge.Promise
import com.pridenex.BackupFolderModule
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/**
 * The document-tree work behind {@link BackupFolderModule}, one operation per instance.
 * The result goes to [promise]; a failure is logged and rejects [errorPromise].
 */
class BackupFolderTask(
    private val errorPromise: Promise,
    private val module: BackupFolderModule,
    private val uri: String,
    private val promise: Promise,
    private val op: Int,
) : Runnable {
    /**
     * Takes uri and module in the opposite order to the primary constructor and always runs the
     * folder check.
     */
    constructor(errorPromise: Promise, uri: String, module: BackupFolderModule, promise: Promise) : this(errorPromise, module, uri, promise, OP_EXISTS)

    override fun run() {
        when (op) {
            OP_EXISTS -> try {
                // Only a persisted write grant on this exact URI counts; then the folder itself must still be a directory.
                val target = Uri.parse(uri)
                val resolver = module.context.contentResolver
                // The grant must match the Uri exactly, so a child document URI under a granted
                // tree finds no grant and resolves false.
                resolver.persistedUriPermissions.find { right -> right.uri == target && right.isWritePermission } ?: run {
                    promise.resolve(false)
                    // This return leaves run() itself, so the folder query never runs.
                    return
                }
                // A failed query counts as no folder.
                val isFolder = try {
                    resolver.query(module.folderDocument(target), arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)?.use {
                        // An empty cursor fails moveToFirst, and a file or any other non-directory
                        // MIME type compares unequal, so both give false.
                        it.moveToFirst() && it.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR
                    } ?: false
                } catch (err: Exception) {
                    false
                }
                promise.resolve(isFolder)
            } catch (err: Throwable) {
                DiagLog.error("failed: " , err.message, "BackupFolder")
                errorPromise.reject("BACKUP_FOLDER", err.message, err)
            }
            OP_DELETE -> try {
                promise.resolve(try {
                    // Resolves the provider's own success flag; only errors other than a missing
                    // document turn into false.
                    DocumentsContract.deleteDocument(module.context.contentResolver, Uri.parse(uri))
                } catch (err: FileNotFoundException) {
                    // Already gone counts as deleted.
                    true
                } catch (err: Exception) {
                    Log.w("BackupFolder", "delete failed: ${err.message}")
                    false
                })
            } catch (err: Throwable) {
                DiagLog.error("failed: " , err.message, "BackupFolder")
                errorPromise.reject("BACKUP_FOLDER", err.message, err)
            }
            OP_FILE_EXISTS -> try {
                // A failed query counts as missing.
                val exists = try {
                    // Only whether a row comes back matters; the document ID column is never read.
                    module.context.contentResolver
                        .query(Uri.parse(uri), arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
                        ?.use { it.moveToFirst() } ?: false
                } catch (err: Exception) {
                    false
                }
                promise.resolve(exists)
            } catch (err: Throwable) {
                DiagLog.error("failed: " , err.message, "BackupFolder")
                errorPromise.reject("BACKUP_FOLDER", err.message, err)
            }
            // Any other op reads the document and resolves it as Base64.
            else -> try {
                val output = ByteArrayOutputStream()
                // A null stream becomes an exception, so the caller gets a rejection rather than
                // empty data.
                val stream = module.context.contentResolver.openInputStream(Uri.parse(uri)) ?: throw IllegalStateException("Couldn't open $uri")
                // The whole document is held in memory before encoding, so a 3 MB file becomes a
                // Base64 string of about 4 MB.
                stream.use { it.copyTo(output) }
                // NO_WRAP keeps the result on one line with no newline characters.
                promise.resolve(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
            } catch (err: Throwable) {
                DiagLog.error("failed: " , err.message, "BackupFolder")
                errorPromise.reject("BACKUP_FOLDER", err.message, err)
            }
        }
    }
    companion object {
        // Which operation run() performs.
        private const val OP_EXISTS = 0
        private const val OP_DELETE = 1
        private const val OP_FILE_EXISTS = 2
    }
}
