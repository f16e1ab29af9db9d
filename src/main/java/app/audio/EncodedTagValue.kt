package app.audio

/**
 * A tag value kept as bytes of its block and decoded when read: [enc] 0 is ASF UTF-16LE, 1 is a
 * Vorbis comment and 2 an APE item, both UTF-8.
 */
class EncodedTagValue(private val bytes: ByteArray, private val off: Int, private val len: Int, private val enc: Int) {
    override fun toString(): String =
        String(bytes, off, len, if (enc == 0) Charsets.UTF_16LE else Charsets.UTF_8).trimEnd('\u0000')
}
