package Q1

/** Stand-ins for coil's image loader (its interceptors, e) and event listener, as proceedChain uses them. */
interface i_2 {
    val e: List<*>
}

interface b_2
