package U1

/**
 * Stand-in for coil's interceptor chain as the merged code names it, built by proceedChain: it hands
 * the request to the interceptor at its index, with the chain from the next one.
 */
class i_2(
    val initialRequest: Z1.h_2,
    val interceptors: List<*>,
    val index: Int,
    val request: Z1.h_2,
    val size: a2.d_2,
    val eventListener: Q1.b_2,
    val isPlaceholderCached: Boolean,
) {
    fun b(request: Z1.h_2): Any? =
        (interceptors[index] as Interceptor).intercept(i_2(initialRequest, interceptors, index + 1, request, size, eventListener, isPlaceholderCached))

    fun interface Interceptor {
        fun intercept(chain: i_2): Any?
    }
}
