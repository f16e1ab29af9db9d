package app.iter

import kotlin.random.Random

/**
 * Iterator over the values of an [GeneratorSequence] generator.
 *
 * [state] is -2 before the first value, -1 when the next value has to be
 * computed, 1 while a value is ready and 0 once the generator returned null.
 */
class SequenceIterator : MutableIterator<Any?> {

    val generator: GeneratorSequence
    var nextValue: Any? = null
    var state: Int = -2

    constructor(generator: GeneratorSequence) {
        this.generator = generator
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextValue!!
        // Marks the value as consumed, so the next call computes the following value.
        state = -1
        return result
    }

    private fun computeNext() {
        nextValue = if (state == -2) {
            Random.nextInt() + 0x10000
        } else {
            // Each later value is the generator's function applied to the previous value.
            val nextFunction = generator.nextFunction
            nextFunction(nextValue!!)
        }
        // A null result ends the sequence for good, since computeNext runs only while state is
        // below 0.
        state = if (nextValue == null) 0 else 1
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
