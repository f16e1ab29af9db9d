package app.runtime

/** Stand-in for the unidentified library value that runtime.MultiFunction2 kind 1 orders by its order field. */
interface OrderedValue {
    val order: Long
}
