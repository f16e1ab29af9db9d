package app.iter

import java.io.File

/**
 * Stand-in for two Kotlin iterators that were merged into one class and that IterableSequence
 * builds: the iterator of a sequence mapped by a function (kind 0: the generator's values through
 * the sequence's function) and the iterator of a folder walk (kind 2: the files under the folder, in
 * the sequence's walk direction). Both hand on to Kotlin's own map and walk.
 */
class TransformIterator private constructor(inner: Iterator<Any>) : Iterator<Any> by inner {
    @Suppress("UNCHECKED_CAST")
    constructor(sequence: IterableSequence) :
        this((sequence.source as GeneratorSequence).map(sequence.arg as (Any?) -> Any).iterator())

    constructor(sequence: IterableSequence, @Suppress("UNUSED_PARAMETER") walk: Byte) :
        this((sequence.source as File).walk(sequence.arg as FileWalkDirection).iterator())
}
