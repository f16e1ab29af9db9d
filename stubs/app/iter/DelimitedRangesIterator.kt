package app.iter

/**
 * Stand-in for Kotlin's internal iterator over the parts of a text between the matches that a
 * function finds (kind 1 of app.iter.IterableSequence). The function gets the text and the index to
 * search from and answers the match's index and length, or null when none is left; each part is the
 * range of indices from the end of one match to the start of the next, the last one running to the
 * end of the text.
 */
class DelimitedRangesIterator(sequence: IterableSequence) : Iterator<IntRange> {
    private val text = sequence.source as CharSequence
    @Suppress("UNCHECKED_CAST")
    private val findMatch = sequence.arg as (CharSequence, Int) -> Pair<Int, Int>?
    private var start = 0
    private var searchFrom = 0
    private var finished = false

    override fun hasNext(): Boolean = !finished

    override fun next(): IntRange {
        if (finished) throw NoSuchElementException()
        val match = if (searchFrom > text.length) null else findMatch(text, searchFrom)
        if (match == null) {
            finished = true
            return start until text.length
        }
        val part = start until match.first
        start = match.first + match.second
        // An empty match moves the search on by one, so the same place is not matched again.
        searchFrom = if (match.second == 0) start + 1 else start
        return part
    }
}
