/*
 * Iterates over one of several sources chosen by an int kind, keeping its position in the shared
 * index field. For kind 0, index instead holds how many elements are still to be skipped, and the
 * skipping happens on the first hasNext or next call. For every other kind, index is the position
 * of the next element to return. Only kind 1, the ViewGroup children, supports remove.
 */
package app.iter

import com.facebook.react.common.mapbuffer.WritableMapBuffer

/**
 * Multi-source iterator. Variants:
 *
 * 0. [SkipSequence] iterator that drops the skipped elements lazily
 * 1. [android.view.ViewGroup] children
 * 2. [AbstractList] successive reads
 * 3. Reference [Array] iteration
 * 4. and any other kind: [WritableMapBuffer] element-by-element
 */
class MultiSourceIterator : MutableIterator<Any?> {

    val kind: Int
    val source: Any
    var index: Int = 0

    constructor(skip: SkipSequence) {
        this.kind = 0
        this.source = skip.source.iterator()
        // The skip loop counts this down to 0 before anything is returned, so a source shorter
        // than the skip count yields no elements.
        this.index = skip.count
    }

    /** Full array iterator (reference). */
    constructor(array: Array<Any?>) : this(3, array)

    constructor(kind: Int, source: Any) {
        this.kind = kind
        this.source = source
        this.index = 0
    }

    override fun hasNext(): Boolean {
        return when (kind) {
            0 -> {
                val iter = source as Iterator<*>
                while (index > 0 && iter.hasNext()) {
                    iter.next()
                    index--
                }
                iter.hasNext()
            }
            1 -> index < (source as android.view.ViewGroup).childCount
            2 -> index < (source as AbstractList<*>).size
            3 -> index < (source as Array<Any>).size
            else -> index < (source as WritableMapBuffer).count
        }
    }

    override fun next(): Any? {
        return when (kind) {
            0 -> {
                val iter = source as Iterator<*>
                while (index > 0 && iter.hasNext()) {
                    iter.next()
                    index--
                }
                iter.next()
            }
            1 -> {
                val group = source as android.view.ViewGroup
                // getChildAt returns null past the last child, which becomes
                // IndexOutOfBoundsException here rather than NoSuchElementException.
                group.getChildAt(index++) ?: throw IndexOutOfBoundsException()
            }
            2 -> {
                if (!hasNext()) throw NoSuchElementException()
                val list = source as AbstractList<*>
                list[index++]
            }
            3 -> {
                try {
                    (source as Array<Any>)[index++]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // Restores the cursor after the failed read, so it stays at size and hasNext
                    // keeps returning false.
                    index--
                    throw NoSuchElementException(e.message)
                }
            }
            else -> {
                val buffer = source as WritableMapBuffer
                buffer.entryAt(index++)
            }
        }
    }

    override fun remove() {
        when (kind) {
            1 -> {
                val group = source as android.view.ViewGroup
                // Removes the child that next just returned and moves the cursor back onto that
                // slot. Example: after next returned child 0, index is 1; removing drops it to 0,
                // where the old child 1 now sits, so that child is returned next.
                group.removeViewAt(--index)
            }
            else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
