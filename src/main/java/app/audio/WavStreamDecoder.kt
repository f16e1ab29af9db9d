package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import java.io.IOException

/**
 * Streams raw PCM from a WAV or AIFF data chunk, starting at dataOffset and stopping after
 * dataLength bytes. A negative dataLength reads to the end of the stream.
 */
class WavStreamDecoder(
    private val module: NativeAudioDecoderModule,
    private val uri: String,
    private val dataOffset: Long,
    private val dataLength: Long,
    totalLength: Long,
    private val blockAlign: Int,
    // Set for AIFF: carries the bit depth and whether the samples must be byte-swapped.
    // null = WAV: plain little-endian PCM, bytes pass through.
    private val format: Layout?,
) : AudioSource {
    // Bytes of audio data consumed; set again by [seek].
    private var bytesRead: Long = 0

    // Length of the data chunk as a fraction of the whole file.
    override val seekRatio: Double

    private var stream = module.openUri(uri)
        ?: throw Exception("Cannot open ${if (format != null) "AIFF" else "WAV"} file")

    init {
        // Start at the beginning of the audio data; a failed skip closes the stream it opened.
        try { module.skipFully(stream, dataOffset) } catch (e: Exception) { stream.close(); throw e }

        // Positions are on the whole-file scale. For example, 900 bytes of data in a 1000-byte
        // file gives 0.9. Unknown lengths give 0.0.
        seekRatio = if (totalLength > 0 && dataLength > 0) dataLength.toDouble() / totalLength else 0.0
    }

    override fun close() {
        stream.close()
    }

    override fun getPosition(): Double {
        if (dataLength <= 0) return -1.0
        // Example: with half the data read and seekRatio 0.9, the position is 0.45.
        return bytesRead.toDouble() / dataLength * seekRatio
    }

    override fun seek(ratio: Double): Boolean {
        val total = maxOf(dataLength, 0L)
        // This is the inverse of getPosition: 0.45 / 0.9 * total is half the data. With a zero
        // seekRatio it seeks to the start.
        var byteOffset = (if (seekRatio > 0) (ratio / seekRatio * total).toLong() else 0L).coerceIn(0L, total)

        // Always seek to whole frames.
        if (blockAlign > 0) {
            // Example: with blockAlign 4, offset 1003 becomes 1000.
            byteOffset -= byteOffset % blockAlign
        }

        stream.close()
        // The file is reopened and skipped from the start instead of skipping backward. A failed
        // reopen throws out of seek and does not return false.
        stream = module.openUri(uri) ?: throw IOException("cannot reopen the file")
        return try {
            // Skip until done or the stream ends; a skip that makes no progress reads one byte.
            var remaining = dataOffset + byteOffset
            while (remaining > 0) {
                val skipped = stream.skip(remaining)
                if (skipped <= 0 && stream.read() < 0) break
                remaining -= maxOf(skipped, 1L)
            }
            bytesRead = byteOffset
            true
        } catch (e: Exception) {
            Log.e("NativeAudioDecoder", "WAV raw seek failed: ${e.message}")
            false
        }
    }

    override fun read(buffer: ByteArray, maxBytes: Int): Int {
        // A negative dataLength puts no limit on reads.
        val remainingBytes = if (dataLength >= 0) dataLength - bytesRead else Long.MAX_VALUE
        if (remainingBytes <= 0) return 0

        val requested = if (remainingBytes < maxBytes) remainingBytes.toInt() else maxBytes
        val n = module.readUpTo(stream, buffer, requested)
        if (n > 0) {
            bytesRead += n.toLong()
            val fmt = format
            if (fmt != null) {
                val bytesPerSample = fmt.bitsPerSample / 8
                if (bytesPerSample == 1) {
                    // 8-bit AIFF samples are signed: flip the sign bit.
                    for (i in 0 until n) buffer[i] = (buffer[i].toInt() xor 0x80).toByte()
                } else if (fmt.bigEndian) {
                    // Reverse the bytes of every whole sample.
                    val pcmBytes = n - n % bytesPerSample
                    var i = 0
                    while (i < pcmBytes) {
                        var a = i
                        var b = i + bytesPerSample - 1
                        while (a < b) {
                            val t = buffer[a]
                            buffer[a] = buffer[b]
                            buffer[b] = t
                            a++
                            b--
                        }
                        i += bytesPerSample
                    }
                }
            }
        }
        return n
    }
}
