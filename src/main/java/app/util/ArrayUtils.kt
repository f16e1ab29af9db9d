package app.util

import kotlin.math.sqrt

object ArrayUtils {
    /** The Euclidean length of [values]. */
    fun norm(values: DoubleArray): Double = sqrt(values.sumOf { it * it })
}
