/*
 * Copies a batch of array items concurrently into a new randomly named directory and collects
 * their result maps into one React Native array. It also starts an image request through the
 * loader's interceptor chain. writeMaps creates the directory first, starts one async copy per
 * index in the receiving scope, then waits for all of them.
 */
package app.runtime

import android.graphics.Bitmap
import coil.EventListener
import coil.request.ImageRequest
import coil.size.Size
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

suspend fun CoroutineScope.writeMaps(
            step: CopyStep,
            context: ReactApplicationContext,
  destination: CopyDestination,
       array: ReadableArray
): WritableArray {
    // Only DOCUMENT_DIRECTORY uses the files directory; every other destination goes to the cache
    // directory.
    val parent = if (destination==CopyDestination.DOCUMENT_DIRECTORY) context.filesDir else context.cacheDir
    val directory = File(parent, UUID.randomUUID().toString())
    // A failure here stops the call before any copy starts.
    if (!directory.mkdir()) throw IOException("Failed to create directory at ${directory.absolutePath}")
    val deferred = List(array.size()) { index -> async { copyMapItem(array, index, step, context, directory) } }
    val mapArray = Arguments.createArray()
    // awaitAll keeps index order, so output position i matches input item i, and one failed copy
    // makes it throw instead of returning a partial array.
    deferred.awaitAll().forEach(mapArray::pushMap)
    return mapArray
}

/**
 * The chain begins at interceptor 0 with the request as both original and current, and the bitmap
 * only sets a boolean flag.
 */
suspend fun CoroutineScope.proceedChain(
            source: ImageRequest,
            imageLoader: RealImageLoader,
            size: Size,
            events: EventListener,
            bitmap: Bitmap?
): Any? = RealInterceptorChain(source, imageLoader.interceptors, 0, source, size, events, bitmap != null).proceed(source)
