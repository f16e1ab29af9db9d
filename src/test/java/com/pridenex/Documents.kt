/*
 * Builds a documents provider under Robolectric with URI grants and MANAGE_DOCUMENTS as its read
 * and write permission. It exposes the directory behind the provider's "primary:" root and builds
 * tree URIs and files inside it for tests.
 */
package com.pridenex

import android.Manifest
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import app.stubs.TempDocumentsProvider
import org.robolectric.Robolectric
import java.io.File

/** Registers the stand-in documents provider; [volume] is the folder behind "primary:". */
class Documents {
    val provider: TempDocumentsProvider = Robolectric.buildContentProvider(TempDocumentsProvider::class.java)
        .create(ProviderInfo().apply {
            authority = TempDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }).get()
    val volume: File = provider.volume()

    /**
     * A document id such as "primary:Backup" becomes a tree URI under the provider's authority.
     */
    fun tree(documentId: String) = DocumentsContract.buildTreeDocumentUri(TempDocumentsProvider.AUTHORITY, documentId)

    /**
     * Creates any missing parent directories, then overwrites the file with text.
     */
    fun file(relative: String, text: String = "x"): File =
        File(volume, relative).apply { parentFile!!.mkdirs(); writeText(text) }
}
