package app.iter

import java.io.File
import kotlin.io.FileWalkDirection

/**
 * [Sequence] whose iterator depends on [kind]: 0 for an [GeneratorSequence] with a
 * function, 1 for a [CharSequence] with a two-argument function, 2 for a [File]
 * walked bottom-up.
 */
class IterableSequence : Sequence<Any> {
    val kind: Int
    val source: Any
    val arg: Any

    constructor(source: GeneratorSequence, arg: Function1<*, *>) {
        kind = 0
        this.source = source
        this.arg = arg
    }

    constructor(source: File) {
        kind = 2
        this.source = source
        // A File source is always walked bottom-up; arg holds that direction.
        arg = FileWalkDirection.BOTTOM_UP
    }

    constructor(source: CharSequence, arg: Function2<*, *, *>) {
        kind = 1
        this.source = source
        this.arg = arg
    }

    /**
     * Every call returns a fresh iterator; kinds 0 and 2 share TransformIterator and differ only
     * in the constructor overload used.
     */
    override fun iterator(): Iterator<Any> = when (kind) {
        0 -> TransformIterator(this)
        1 -> DelimitedRangesIterator(this)
        else -> TransformIterator(this, 0.toByte())
    }
}
