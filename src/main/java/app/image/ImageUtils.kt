/*
 * Helpers for image loading: Bitmap configs picked by API level, a shared empty Headers, quiet
 * closing, MIME lookup from a path or URL, size resolution and asset URI detection. The values are
 * fixed on first use, and the functions keep no state.
 */
package app.image

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import coil.size.Dimension
import coil.size.Scale
import okhttp3.Headers
import java.io.Closeable

internal val supportedConfigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    arrayOf(Bitmap.Config.ARGB_8888, Bitmap.Config.HARDWARE)
} else { arrayOf(Bitmap.Config.ARGB_8888) }

internal val defaultConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    Bitmap.Config.HARDWARE
} else { Bitmap.Config.ARGB_8888 }

internal val emptyHeaders = Headers.Builder().build()

/**
 * Only checked exceptions from close are swallowed; a RuntimeException still propagates to the
 * caller.
 */
internal inline fun closeQuietly(closeable: Closeable) {
    try {
        closeable.close()
    } catch (e: RuntimeException) {
        throw e
    } catch (e: Exception) {}
}

internal fun getMimeType(
    map: MimeTypeMap,
    pathOrUrl: String?,
): String? {

    return if (!pathOrUrl.isNullOrBlank()) {
        // Fragment, query and directory are cut away first, so "dir/photo.jpg?v=2#top" gives
        // "jpg", and a name with no dot gives an empty extension.
        val extension = pathOrUrl
            .substringBefore('#')
            .substringBefore('?')
            .substringAfterLast('/')
            .substringAfterLast('.', missingDelimiterValue = "")

        map.getMimeTypeFromExtension(extension)
    } else {
        null
    }

}

/** Pixel value of [dimension]; an undefined one becomes the smallest or largest Int, depending on [scale]. */
internal fun resolveSizeDimension(
    dimension: Dimension,
    scale: Scale,
): Int {
    return if (dimension is Dimension.Pixels) {
        dimension.px
    } else {
        when (scale) {
            Scale.FILL -> Int.MIN_VALUE
            Scale.FIT -> Int.MAX_VALUE
        }
    }
}

internal fun isAndroidAssetUri(uri: Uri): Boolean {
    return uri.scheme == ContentResolver.SCHEME_FILE &&
            uri.pathSegments.firstOrNull() == "android_asset"
}
