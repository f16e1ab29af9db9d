package app.iter

/**
 * Stand-in for Kotlin's internal drop sequence, whose iterator was merged into this tree as
 * MultiSourceIterator (kind 0): the source sequence and the count of leading elements it skips, the
 * members that iterator reads. Its iterator is that merged one.
 */
class SkipSequence(val source: Sequence<Any?>, val count: Int) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = MultiSourceIterator(this)
}
