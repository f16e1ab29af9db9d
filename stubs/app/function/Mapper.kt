package app.function

/** Stand-in for the function that TaskRunnable kind 23 applies to a state value. */
fun interface Mapper {
    fun apply(value: Any?): Any?
}
