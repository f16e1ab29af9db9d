package app.runtime

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.io.File

/*
 * Stand-ins for the document picker's copy destination and its per-item copy, which the merged
 * writeMaps calls: the item's uri copied into the folder through the step's copier
 * (runtime.MultiFunction1 kind 0), its source and local uri, or the copy's error, in a map.
 */

enum class CopyDestination { CACHES_DIRECTORY, DOCUMENT_DIRECTORY }

fun copyMapItem(array: ReadableArray, index: Int, step: CopyStep, context: ReactApplicationContext, folder: File): WritableMap {
    val uri = Uri.parse(array.getString(index))
    val map = Arguments.createMap()
    map.putString("uri", uri.toString())
    try {
        val dest = File(folder, uri.lastPathSegment?.substringAfterLast('/') ?: "file")
        context.contentResolver.openInputStream(uri).use { MultiFunction1(step, dest, 0).invoke(it) }
        map.putString("fileCopyUri", Uri.fromFile(dest).toString())
    } catch (e: Exception) {
        map.putString("copyError", e.message)
    }
    return map
}
