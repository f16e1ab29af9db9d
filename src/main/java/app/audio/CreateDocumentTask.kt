package app.audio

import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import app.activity.DiagLog
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.pridenex.BackupFolderModule

/**
 * Creates a document in a folder, writes the Base64 data into it and resolves its URI and
 * the name the provider gave it.
 */
class CreateDocumentTask(
    private val errorPromise: Promise,
    private val module: BackupFolderModule,
    private val base64Data: String,
    private val parentUri: String,
    private val fileName: String,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        try {
            val resolver = module.context.contentResolver
            // Decoding comes first, so malformed Base64 throws before any document is created.
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            // A null result from createDocument rejects the promise and nothing is written.
            val document = DocumentsContract.createDocument(resolver, module.folderDocument(Uri.parse(parentUri)), "application/octet-stream", fileName) ?: throw IllegalStateException("Couldn't create $fileName")
            try {
                // "wt" truncates any existing content.
                (resolver.openOutputStream(document, "wt") ?: throw IllegalStateException("Couldn't open $fileName")).use {
                    it.write(bytes)
                }
            } catch (err: Exception) {
                // Don't leave a partly written document behind.
                try {
                    DocumentsContract.deleteDocument(resolver, document)
                } catch (ignored: Exception) {}
                // The cleanup's own failure is ignored, so the write error is the one that gets
                // rejected.
                throw err
            }
            // The provider may have changed the name; prefer the one it reports.
            val displayName = resolver.query(document, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: fileName
            // The JS side receives the keys "uri" and "name".
            val result = Arguments.createMap()
            result.putString("uri", document.toString())
            result.putString("name", displayName)
            promise.resolve(result)
        } catch (err: Throwable) {
            DiagLog.error("failed: " , err.message, "BackupFolder")
            errorPromise.reject("BACKUP_FOLDER", err.message, err)
        }
    }
}
