package com.pridenex

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WaveformModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = WaveformModule(Rn.context())

    // Every file holds a level in its first quarter, one 12 dB (PCM) or 6 dB (DSD) lower in its middle
    // half and one twice that lower in its last quarter. Over 16 bins the loudest maps to 1, the quietest
    // (the 20th percentile) to 1 - 0.7, and the middle, halfway between them in dB, to 1 - 0.35.
    private val expected = List(16) { when { it < 4 -> 1.0; it < 12 -> 0.65; else -> 0.3 } }
    private fun region(i: Int, n: Int) = when { i < n / 4 -> 0; i < n * 3 / 4 -> 1; else -> 2 }
    internal fun square(n: Int, loud: Int) = IntArray(n) { (loud shr 2 * region(it, n)) * if (it % 2 == 0) 1 else -1 }

    private fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        for (p in parts) write(if (p is String) p.toByteArray(Charsets.ISO_8859_1) else p as ByteArray)
    }.toByteArray()
    private fun buf(n: Int, order: ByteOrder = ByteOrder.LITTLE_ENDIAN) = ByteBuffer.allocate(n).order(order)
    private fun le32(v: Int) = buf(4).putInt(v).array()
    private fun le64(v: Long) = buf(8).putLong(v).array()
    private fun chunk(id: String, body: ByteArray, order: ByteOrder) =
        bytes(id, buf(4, order).putInt(body.size).array(), body, ByteArray(body.size and 1))
    private fun file(name: String, data: ByteArray) = File(app.cacheDir, name).apply { writeBytes(data) }.path

    private fun analyze(path: String) = Rn.call { module.analyze(path, null, 16, it) }.ok() as ReadableMap?
    private fun assertPeaks(result: ReadableMap?, cached: Boolean) {
        val peaks = result!!.getArray("peaks")!!
        assertEquals(expected.size, peaks.size())
        for (i in expected.indices) assertEquals("bin $i", expected[i], peaks.getDouble(i), 0.01)
        assertEquals(cached, result.getBoolean("cached"))
    }

    private fun wav(loud: Int): ByteArray {
        val n = 1 shl 19
        val pcm = buf(n * 4)
        for (v in square(n, loud)) pcm.putShort(v.toShort()).putShort(v.toShort())
        val fmt = buf(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16).array()
        val body = bytes("WAVE", chunk("fmt ", fmt, ByteOrder.LITTLE_ENDIAN),
            chunk("LIST", bytes("INFOx"), ByteOrder.LITTLE_ENDIAN), chunk("data", pcm.array(), ByteOrder.LITTLE_ENDIAN))
        return bytes("RIFF", le32(body.size), body)
    }

    @Test
    fun wavAiffDsfAndDffLevelsAreMeasuredAndCached() {
        val wav = file("levels.wav", wav(16384))
        assertPeaks(analyze(wav), false)

        // 8-bit AIFF is signed, one channel; 44100 Hz as an 80-bit extended float.
        val n = 1 shl 21
        val comm = buf(18, ByteOrder.BIG_ENDIAN).putShort(1).putInt(n).putShort(8)
            .put(byteArrayOf(0x40, 0x0E, 0xAC.toByte(), 0x44, 0, 0, 0, 0, 0, 0)).array()
        val ssnd = bytes(ByteArray(8), square(n, 64).let { wave -> ByteArray(n) { wave[it].toByte() } })
        val aiffBody = bytes("AIFF", chunk("COMM", comm, ByteOrder.BIG_ENDIAN), chunk("NAME", bytes("abc"), ByteOrder.BIG_ENDIAN),
            chunk("SSND", ssnd, ByteOrder.BIG_ENDIAN))
        assertPeaks(analyze(file("levels.aiff", bytes("FORM", buf(4, ByteOrder.BIG_ENDIAN).putInt(aiffBody.size).array(), aiffBody))), false)

        // DSF, stereo DSD64: bytes with 8, 6 and 5 set bits of 8 deviate 1, 0.5 and 0.25 from half density.
        val dsd = ByteArray(1 shl 21) { byteArrayOf(0xFF.toByte(), 0x3F, 0x1F)[region(it, 1 shl 21)] }
        val dsf = bytes("DSD ", le64(28), le64(92L + dsd.size), le64(0),
            "fmt ", le64(52), le32(1), le32(0), le32(2), le32(2), le32(2822400), le32(1), le64(dsd.size * 4L), le32(4096), le32(0),
            "data", le64(12L + dsd.size), dsd)
        assertPeaks(analyze(file("levels.dsf", dsf)), false)
        // DFF: big-endian 64-bit chunk lengths, odd ones padded.
        fun be64(v: Long) = buf(8, ByteOrder.BIG_ENDIAN).putLong(v).array()
        val dffBody = bytes("DSD ", "FVER", be64(4), byteArrayOf(1, 5, 0, 0), "COMT", be64(3), "abc", ByteArray(1), "DSD ", be64(dsd.size.toLong()), dsd)
        assertPeaks(analyze(file("levels.dff", bytes("FRM8", be64(dffBody.size.toLong()), dffBody))), false)

        // The second call is answered from filesDir/waveforms-v2 (levels kept as bytes of n/255), even
        // though the file now holds other sound of the same size.
        File(wav).writeBytes(wav(256))
        assertPeaks(analyze(wav), true)
        assertEquals(4, File(app.filesDir, "waveforms-v2").listFiles()!!.size)
    }

    // ASF GUIDs are stored with their first three fields little-endian.
    private fun guid(text: String): ByteArray {
        val u = UUID.fromString(text)
        val b = ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array()
        return byteArrayOf(b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6]) + b.copyOfRange(8, 16)
    }

    /** 16 s of 8 kHz mono 16-bit audio in 64 fixed-size packets, each one whole 250 ms media object. */
    internal fun asf(formatTag: Int): ByteArray {
        val samples = square(64 * 2000, 16384)
        val packetSize = 23 + 4000
        val packets = (0 until 64).map { k ->
            val pcm = buf(4000).apply { for (i in 0 until 2000) putShort(samples[k * 2000 + i].toShort()) }.array()
            val time = le32(k * 250)
            // No error correction or lengths; property flags 0x5D: byte-sized replicated length,
            // object number and stream number, a 32-bit offset. Replicated data: object size and time.
            bytes(byteArrayOf(0, 0x5D), time, ByteArray(2), byteArrayOf(0x81.toByte(), k.toByte()), le32(0), byteArrayOf(8), le32(4000), time, pcm)
        }
        val fileProps = bytes(guid("8CABDCA1-A947-11CF-8EE4-00C00C205365"), le64(104), ByteArray(32),
            le64(64), le64(160_000_000), le64(160_000_000), le64(0), le32(2), le32(packetSize), le32(packetSize), le32(128000))
        val waveFormat = buf(18).putShort(formatTag.toShort()).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).putShort(0).array()
        val streamProps = bytes(guid("B7DC0791-A9B7-11CF-8EE6-00C00C205365"), le64(96), guid("F8699E40-5B4D-11CF-A8FD-00805F5C442B"),
            guid("20FB5700-5B55-11CF-A8FD-00805F5C442B"), le64(0), le32(18), le32(0), byteArrayOf(1, 0), le32(0), waveFormat)
        val header = bytes(guid("75B22630-668E-11CF-A6D9-00AA0062CE6C"), le64(30L + fileProps.size + streamProps.size), le32(2),
            byteArrayOf(1, 2), fileProps, streamProps)
        return bytes(header, guid("75B22636-668E-11CF-A6D9-00AA0062CE6C"), le64(50L + 64 * packetSize), ByteArray(16), le64(64),
            byteArrayOf(1, 1), *packets.toTypedArray())
    }

    @Test
    fun asfAudioIsDemuxedAndDecodedInTimeBins() {
        assertPeaks(analyze(file("pcm.wma", asf(1))), false)
    }

    @Test
    fun filesItCannotReadAnswerNull() {
        // WMA 9 needs the real codec, which the stand-in decoder refuses, and the platform has no extractor for it.
        assertNull(analyze(file("wma9.wma", asf(0x161))))
        assertNull(analyze(file("noise.wav", ByteArray(4096) { (it * 31).toByte() })))
    }
}
