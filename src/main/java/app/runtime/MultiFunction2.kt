package app.runtime

import android.os.Build
import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ViewGroupManager
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * kind picks the branch; each branch casts p1 and p2 to its own types, so the wrong argument types
 * throw ClassCastException.
 */
class MultiFunction2(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (kind) {
            0 -> {
                val src = p1 as InputStream
                val dest = p2 as OutputStream
                // Both streams are closed when the copy ends, including when it throws.
                src.use { input -> dest.use { out -> if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ) android.os.FileUtils.copy(input, out) else input.copyTo(out, DEFAULT_BUFFER_SIZE) } }
            }
            1 -> {
                val a = p1 as OrderedValue
                val b = p2 as OrderedValue
                // Gives -1, 0 or 1 from the difference of the order fields.
                java.lang.Long.signum(a.order - b.order)
            }
            // A view with no z-index counts as 0, so 3 against no value gives 3.
            11 -> {
                val a = p1 as View
                val b = p2 as View
                (ViewGroupManager.getViewZIndex(a) ?: 0) - (ViewGroupManager.getViewZIndex(b) ?: 0)
            }
            12 -> {
                // Joins context elements into a comma-separated list
                val acc = p1 as String
                val element = p2 as CoroutineContext.Element
                // The first element gets no separator: "" then A gives "A", then B gives "A, B".
                if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            else -> {
                // Adds an element to a context, keeping the continuation interceptor outermost
                val acc = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                // Removing the key first lets the new element replace any existing one with the
                // same key.
                val removed = acc.minusKey(element.key)
                // If nothing else remains, the element alone is the result.
                if (removed === EmptyCoroutineContext) element else {
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) CombinedContext(element, removed) else {
                        val left = removed.minusKey(ContinuationInterceptor)
                        if (left === EmptyCoroutineContext) CombinedContext(interceptor, element) else CombinedContext(interceptor, CombinedContext(element, left))
                    }
                }
            }
        }
}
