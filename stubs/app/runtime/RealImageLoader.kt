package app.runtime

/** Stand-in for coil's internal image loader as proceedChain uses it: only its interceptors. */
interface RealImageLoader {
    val interceptors: List<*>
}
