/*
 * Callers feed one stereo frame at a time. writeStereoFrame picks the marker shared by both
 * channels and flips phase, then writeSample builds each signed 24-bit value and appends it at
 * writePos in the buffer for encoding. writePos, count and phase persist across calls and are never
 * reset here, so at most 4096 frames fit before writePos must return to 0.
 */
package app.audio

import android.media.AudioFormat

/**
 * Packs stereo frames into the output buffer for [encoding]. Each sample is 24 bits: a marker
 * byte that alternates between 0x05 and 0xFA from frame to frame, above two data bytes. The
 * sample is stored as float, 24-bit packed or 32-bit PCM.
 */
class SampleWriter(val encoding: Int) {
    // Output buffer for the encoding: floats for PCM float, bytes for 24-bit packed and 32-bit.
    val floatBuffer = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) FloatArray(8192) else null
    /**
     * For any encoding other than the three handled, both buffers are null, and writing then throws
     * at the !! below.
     */
    val byteBuffer = when (encoding) {
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> ByteArray(8192 * 3)
        AudioFormat.ENCODING_PCM_32BIT -> ByteArray(8192 * 4)
        else -> null
    }
    var writePos = 0
    var count = 0
    var phase = false

    fun writeStereoFrame(leftHigh: Int, leftLow: Int, rightHigh: Int, rightLow: Int) {
        val marker = if (phase) 250 else 5
        phase = !phase

        writeSample(marker, leftHigh, leftLow)
        writeSample(marker, rightHigh, rightLow)
        count++
    }

    fun writeSample(marker: Int, high: Int, low: Int) {
        var v = (marker shl 16) or ((high and 0xff) shl 8) or (low and 0xff)
        // Sign-extend it
        if ((v and 0x00800000) != 0) {
            v -= 16777216
        }

        when {
            encoding == AudioFormat.ENCODING_PCM_FLOAT -> {
                // Dividing by 2^23 maps the value into [-1, 1); for example, -388556 becomes about
                // -0.0463.
                val f = v / (1 shl 23).toFloat()
                floatBuffer!![writePos++] = f
            }
            encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
                val buf = byteBuffer!!
                buf[writePos++] = v.toByte()
                buf[writePos++] = (v shr 8).toByte()
                buf[writePos++] = (v shr 16).toByte()
            }
            else -> {
                // Shifting left by 8 places the 24 bits in the top three bytes with a zero low
                // byte, and the bytes are written lowest first.
                val v32 = v shl 8
                val buf = byteBuffer!!
                buf[writePos++] = v32.toByte()
                buf[writePos++] = (v32 shr 8).toByte()
                buf[writePos++] = (v32 shr 16).toByte()
                buf[writePos++] = (v32 shr 24).toByte()
            }
        }
    }
}
