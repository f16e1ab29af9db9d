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
 * kind picks the branch, and each branch reads first and second as its own types.
 */
class MultiFunction2(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?): Any? =
        when (kind) {
            0 -> {
                val src = first as InputStream
                val dest = second as OutputStream
                // Both streams are closed when the copy ends, including when it throws.
                src.use { input -> dest.use { out -> if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ) android.os.FileUtils.copy(input, out) else input.copyTo(out, DEFAULT_BUFFER_SIZE) } }
            }
            1 -> {
                val a = first as OrderedValue
                val b = second as OrderedValue
                // Gives -1, 0 or 1 from the difference of the order fields.
                java.lang.Long.signum(a.order - b.order)
            }
            // A view with no z-index counts as 0, so 3 against no value gives 3.
            11 -> {
                val a = first as View
                val b = second as View
                (ViewGroupManager.getViewZIndex(a) ?: 0) - (ViewGroupManager.getViewZIndex(b) ?: 0)
            }
            12 -> {
                // Joins context elements into a comma-separated list
                val acc = first as String
                val element = second as CoroutineContext.Element
                // The first element gets no separator: "" then A gives "A", then B gives "A, B".
                if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            else -> {
                // Adds an element to a context, keeping the continuation interceptor outermost
                val acc = first as CoroutineContext
                val element = second as CoroutineContext.Element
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
