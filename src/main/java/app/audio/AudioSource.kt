package app.audio

/**
 * Raw PCM bytes that the raw playback loop reads (WAV and AIFF through [WavStreamDecoder]).
 * Positions are on the scale that the source is built with.
 */
interface AudioSource {
    /** The length of the audio data on the position scale; 0 when unknown. */
    val seekRatio: Double

    /** Where the next read starts, on the position scale; negative when unknown. */
    fun getPosition(): Double

    /** Moves to a position on the position scale; false when the source could not move there. */
    fun seek(ratio: Double): Boolean

    /** Reads up to [maxBytes] bytes into [buffer]; 0 or less at the end. */
    fun read(buffer: ByteArray, maxBytes: Int): Int

    fun close()
}
