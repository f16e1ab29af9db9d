package app.state

/**
 * Stand-in for Media3's background-thread state handler that TaskRunnable kind 23 updates: its value,
 * its handler, and where a posted update hands the new value on.
 */
interface StateHolder {
    var value: Any?
    val handler: Any?

    fun publish(value: Any?)
}
