package app.audio

/**
 * Audio data layout: container form, audio format, channels, sample rate, bit depth and the offset
 * and size of the sample data.
 */
internal data class Layout(
    val form: String,
    val audioFormat: Int,
    val channels: Int,
    val sampleRate: Int,
    val bitsPerSample: Int,
    val dataOffset: Long,
    val dataSize: Long,
)
