package media

/** Content range of an MP4 atom: [start] is its first content byte, [end] the byte after it. */
data class AtomRange(val start: Long, val end: Long)
