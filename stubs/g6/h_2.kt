package g6

/** Stand-in for Kotlin's collection helpers as the merged code names them: a0 is contains. */
object h_2 {
    fun a0(items: Iterable<*>, item: Any?): Boolean = items.contains(item)
}
