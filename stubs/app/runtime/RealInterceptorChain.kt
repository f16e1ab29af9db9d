package app.runtime

import coil.EventListener
import coil.request.ImageRequest
import coil.size.Size

/**
 * Stand-in for coil's internal interceptor chain, built by proceedChain: it hands the request to the
 * interceptor at its index, with the chain from the next one.
 */
class RealInterceptorChain(
    val initialRequest: ImageRequest,
    val interceptors: List<*>,
    val index: Int,
    val request: ImageRequest,
    val size: Size,
    val eventListener: EventListener,
    val isPlaceholderCached: Boolean,
) {
    fun proceed(request: ImageRequest): Any? =
        (interceptors[index] as Interceptor).intercept(RealInterceptorChain(initialRequest, interceptors, index + 1, request, size, eventListener, isPlaceholderCached))

    fun interface Interceptor {
        fun intercept(chain: RealInterceptorChain): Any?
    }
}
