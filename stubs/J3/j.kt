package J3

/** Stand-in for the unidentified library value that runtime.MultiFunction2 kind 1 orders by its b field. */
interface j {
    val b: Long
}
