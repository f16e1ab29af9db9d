package app.audio

/**
 * What an audio file's header says about its sample data.
 * Audio data layout: container form, audio format, channels, sample rate, bit depth and the offset
 * and size of the sample data.
 */
data class Layout(
    val form: String,
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val declaredBits: Int,
    val audioFormat: Int,
    val bigEndian: Boolean,
    val compression: String?,
    val aifc: Boolean,
    val dataOffset: Long,
    val dataSize: Long,
    val frames: Long,
)
