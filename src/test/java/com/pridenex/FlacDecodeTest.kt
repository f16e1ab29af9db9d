package com.pridenex

import android.content.pm.PackageManager
import android.media.MediaFormat
import app.audio.EqManager
import app.audio.UsbOutput
import app.stubs.ShadowAAudioNative
import app.stubs.StandInDac
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * FLAC playback (FlacDecodeLoop): the app's own splitter cuts the file into frames for the device's
 * FLAC codec, here Robolectric's ShadowMediaCodec running a test decoder that reads the verbatim
 * subframe of each mono 16-bit frame that the test writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class FlacDecodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)
    private val written = TrackBytes()
    private val received: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())
    private var setup: ByteArray? = null
    private var failAt = 0
    @Volatile private var hold: CountDownLatch? = null

    @Before
    fun setUp() {
        EqManager.updateConfig(false, 0.0, ArrayList())
        written.start()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_FLAC, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                setup = format.getByteBuffer("csd-0")?.let { ByteArray(it.remaining()).also { b -> it.duplicate().get(b) } }
            }

            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                if (!input.hasRemaining()) return
                val frame = ByteArray(input.remaining()).also { input.get(it) }
                received.add(frame)
                check(received.size != failAt) { "decoder died" }
                hold?.await(5, TimeUnit.SECONDS)
                output.put(pcm(listOf(frame)))
            }
        }.let { ShadowMediaCodec.CodecConfig(8192, 8192, it) })
    }

    @After
    fun tearDown() {
        module.invalidate()
        written.stop()
        UsbOutput.stopNow("the test ended")
        UsbOutput.lastFailureTime = 0L
    }

    private fun crc(data: ByteArray, bits: Int, poly: Int): Int {
        val top = 1 shl (bits - 1)
        var c = 0
        for (b in data) {
            c = c xor ((b.toInt() and 0xFF) shl (bits - 8))
            repeat(8) { c = (if (c and top != 0) (c shl 1) xor poly else c shl 1) and (2 * top - 1) }
        }
        return c
    }

    /**
     * A valid header of mono 16-bit frame [number] of [size] samples (256, or an 8-bit size), at 8 kHz
     * or (rate code 0) at STREAMINFO's rate.
     */
    private fun header(number: Int, size: Int, rateCode: Int = 4): ByteArray {
        val h = byteArrayOf(0xFF.toByte(), 0xF8.toByte(), ((if (size == 256) 0x80 else 0x60) or rateCode).toByte(), 0x08, number.toByte()) +
            (if (size == 256) ByteArray(0) else byteArrayOf((size - 1).toByte()))
        return h + crc(h, 8, 0x07).toByte()
    }

    /** The frames: five of 256 samples and one of 100, each a verbatim subframe. */
    private val frames = frames(4)

    private fun frames(rateCode: Int) = List(6) { n ->
        val size = if (n < 5) 256 else 100
        val samples = ByteArray(size * 2) { i -> ((n * 512 + i) * 37 % 251).toByte() }
        // Frame 2's samples hold a valid header of frame 0: a sync code where no frame starts.
        if (n == 2) header(0, 256, rateCode).copyInto(samples, 100)
        val f = header(n, size, rateCode) + byteArrayOf(0x02) + samples
        val crc = crc(f, 16, 0x8005)
        f + byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }

    /**
     * The little-endian PCM of [frames]: after the header (6 bytes, 7 with an 8-bit block size) and
     * the verbatim subframe's byte, big-endian samples up to the CRC-16.
     */
    private fun pcm(frames: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for (f in frames) for (p in (if ((f[2].toInt() shr 4) and 15 == 6) 8 else 7) until f.size - 2 step 2) {
            out.write(f[p + 1].toInt()); out.write(f[p].toInt())
        }
        return out.toByteArray()
    }

    /** "fLaC", STREAMINFO (block size 256, [rate], mono, 16-bit, 1380 samples), 20 bytes of padding, the frames. */
    private fun flac(name: String, rate: Long = 8000, frames: List<ByteArray> = this.frames): String {
        val info = ByteArray(34)
        byteArrayOf(1, 0, 1, 0).copyInto(info)
        // The rate (20 bits), 1 channel (0), 16 bits (15), 1380 samples (36 bits).
        java.nio.ByteBuffer.wrap(info).putLong(10, (rate shl 44) or (15L shl 36) or 1380L)
        val file = byteArrayOf(0x66, 0x4C, 0x61, 0x43, 0, 0, 0, 34) + info + byteArrayOf(0x81.toByte(), 0, 0, 20) +
            ByteArray(20) + frames.reduce(ByteArray::plus)
        return File(app.cacheDir, name).apply { writeBytes(file) }.path
    }

    @Test
    fun playsTheFramesAsTheSplitterCutsThem() {
        val path = flac("t.flac")
        assertEquals(true, Rn.call { module.play(path, false, "", it) }.ok())
        assertEquals(1380 / 8000.0, module.currentDuration, 1e-9)
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        // The codec is set up with "fLaC" and STREAMINFO (as the last block), then gets each frame whole.
        assertArrayEquals(File(path).readBytes().copyOf(42).also { it[4] = 0x80.toByte() }, setup)
        assertEquals(frames.map { it.toList() }, received.map { it.toList() })
        assertArrayEquals(pcm(frames), written.bytes())
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    @Test
    fun above192kHzItPlaysAtItsOwnRateThroughAAudio() {
        val hiRes = frames(0)
        assertEquals(true, Rn.call { module.play(flac("hi.flac", 384000, hiRes), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        // Not decimated: the codec's 16-bit PCM as floats on a 384 kHz float stream, which has played it all.
        val pcm = java.nio.ByteBuffer.wrap(pcm(hiRes)).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(List(pcm.limit()) { pcm.get(it) / 32768f }, ShadowAAudioNative.floats)
        assertEquals(0, written.bytes().size)
        assertEquals(listOf<Long>(), ShadowAAudioNative.streams.keys.toList())
        assertEquals(null, module.streamOutput)

        // With the app's USB driver holding a DAC, which AAudio cannot reach: decimated to the DAC's 192 kHz.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val dac = StandInDac.attach(app, true)
        ShadowAAudioNative.floats.clear()
        context.events.clear()
        assertEquals(true, Rn.call { module.play(flac("dac.flac", 384000, hiRes), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        assertEquals(192000, dac.rate)
        assertTrue(dac.played.size() > 0)
        assertEquals(0, ShadowAAudioNative.floats.size)
    }

    @Test
    fun aSeekResumesAtTheNextFrameOfItsShareOfTheBytes() {
        hold = CountDownLatch(1)
        assertEquals(true, Rn.call { module.play(flac("s.flac"), false, "", it) }.ok())
        val end = System.currentTimeMillis() + 5_000
        while (received.isEmpty()) { check(System.currentTimeMillis() < end); Thread.sleep(5) }
        // 0.1 s of 0.1725 s: 58% of the 2815 bytes after the metadata falls in frame 3, so frame 4 is next.
        module.seek(0.1)
        hold!!.countDown()
        context.awaitState("ended")
        assertEquals(listOf(frames[0], frames[4], frames[5]).map { it.toList() }, received.map { it.toList() })
        assertArrayEquals(pcm(frames.drop(4)), written.bytes())
    }

    @Test
    fun aFailingCodecEndsPlaybackOnce() {
        failAt = 3
        assertEquals(true, Rn.call { module.play(flac("bad.flac"), false, "", it) }.ok())
        context.awaitState("error")
        Thread.sleep(300)
        // CodecCrashHandler: one "error" event with the codec's message, playback over.
        assertEquals(listOf("playing", "error"), context.states())
        assertEquals("decoder died", (context.events.last().second as ReadableMap).getString("message"))
        assertEquals(3, received.size)
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    @Test
    fun aFileThatIsNoFlacIsUnsupported() {
        val answer = Rn.call { module.play(File(app.cacheDir, "x.flac").apply { writeBytes(ByteArray(64)) }.path, false, "", it) }
        answer.await()
        assertEquals("UNSUPPORTED", answer.rejectCode)
        assertEquals(null, setup)
        assertEquals(listOf<String>(), context.states())
    }
}
