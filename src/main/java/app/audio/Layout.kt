package app.audio

/**
 * What an audio file's header says about its sample data.
 */
data class Layout(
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
