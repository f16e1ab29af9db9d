package app.audio

/**
 * DSD samples for the DoP and native-DSD outputs: each read splits the next bytes of 1-bit samples
 * (first sample in the highest bit) into a left and a right array, the one channel twice when mono.
 * Positions count bytes of one channel, up to [length].
 */
interface DsdSource {
    val channels: Int
    val bitsPerSample: Int get() = 1
    val sampleRate: Int get() = 0
    val length: Long
    val position: Long

    /** Moves to the byte [frame] of each channel, or the nearest it can; where it landed. */
    fun seek(frame: Long): Long

    /** Reads up to [count] bytes of each channel; 0 at the end. */
    fun read(left: ByteArray, right: ByteArray, count: Int): Int

    fun close()
}
