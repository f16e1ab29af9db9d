/*
 * Holds the parsed format, codec data, duration and preroll of one WMA stream.
 */
package app.audio

internal data class WmaStreamInfo(
    val formatTag: Int, val channels: Int, val sampleRate: Int,
    val avgBytesPerSec: Int, val blockAlign: Int, val bitsPerSample: Int,
    val codecData: ByteArray, val streamNumber: Int, val durationSec: Double,
    val prerollMs: Long,
)
