package app.runtime

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Stand-in for Kotlin's internal context of an element and the rest of a coroutine context, which
 * runtime.MultiFunction2 (kinds 12 and above) builds when it adds an element to a context.
 */
class CombinedContext(private val element: CoroutineContext.Element, private val left: CoroutineContext) : CoroutineContext {
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = element[key] ?: left[key]

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (element[key] != null) return left
        val rest = left.minusKey(key)
        return if (rest === left) this else if (rest === EmptyCoroutineContext) element else CombinedContext(element, rest)
    }
}
