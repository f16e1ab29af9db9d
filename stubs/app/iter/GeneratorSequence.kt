package app.iter

/**
 * Stand-in for Kotlin's internal generator sequence, whose iterator was merged into this tree as
 * SequenceIterator: the function that makes each value from the one before, the member that
 * iterator reads (it makes the first value itself). Its iterator is that merged one.
 */
class GeneratorSequence(@JvmField val nextFunction: (Any?) -> Any?) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = SequenceIterator(this)
}
