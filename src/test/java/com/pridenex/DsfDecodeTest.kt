package com.pridenex

import app.audio.EqManager
import com.facebook.react.bridge.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/** DSF playback through the module's own DSD-to-PCM path (DsfDecodeCoroutine, dsd.ChannelState). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class DsfDecodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)

    @Before
    fun setUp() {
        RecordingAudioTrack.written.clear()
        EqManager.updateConfig(false, 0.0, ArrayList())
    }

    @After
    fun tearDown() = module.invalidate()

    /** A second-order sigma-delta modulator: [level] · sin(2π·[hz]·t) as 1-bit samples, packed lowest bit first. */
    private fun sigmaDelta(hz: Double, level: Double, bits: Int): ByteArray {
        val out = ByteArray(bits / 8)
        var i1 = 0.0; var i2 = 0.0; var y = 0.0
        for (n in 0 until bits) {
            i1 += level * sin(2 * PI * hz * n / DSD64) - y
            i2 += i1 - y
            y = if (i2 >= 0) 1.0 else -1.0
            if (y > 0) out[n / 8] = (out[n / 8].toInt() or (1 shl (n % 8))).toByte()
        }
        return out
    }

    /** A stereo DSD64 DSF file; both channels the same length, a whole number of 4096-byte blocks. */
    private fun dsf(left: ByteArray, right: ByteArray, blockSize: Int = 4096, name: String = "t.dsf", samples: Long = left.size * 8L): File {
        val data = ByteArray(left.size * 2)
        for (b in 0 until left.size / 4096) {
            left.copyInto(data, b * 8192, b * 4096, b * 4096 + 4096)
            right.copyInto(data, b * 8192 + 4096, b * 4096, b * 4096 + 4096)
        }
        val h = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN)
        h.put("DSD ".toByteArray()).putLong(28).putLong(92L + data.size).putLong(0)
            .put("fmt ".toByteArray()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(DSD64.toInt())
            .putInt(1).putLong(samples).putInt(blockSize).putInt(0)
            .put("data".toByteArray()).putLong(12L + data.size)
        return File(app.cacheDir, name).apply { writeBytes(h.array() + data) }
    }

    @Test
    fun playsDsd64AsPcmAt176kHz() {
        // Left: a 1050 Hz sine at half modulation; right: the DSD silence pattern.
        val bytes = 8 * 4096
        val file = dsf(sigmaDelta(1050.0, 0.5, bytes * 8), ByteArray(bytes) { 0x69 })
        assertEquals(true, Rn.call { module.play(file.path, false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        // 2822400 bits/s: one sample a byte (352800 Hz), halved once to fit 192 kHz.
        assertEquals(176400, RecordingAudioTrack.rate)
        val out = RecordingAudioTrack.written
        assertEquals(bytes, out.size)
        val left = FloatArray(bytes / 2) { out[2 * it] }
        val right = FloatArray(bytes / 2) { out[2 * it + 1] }
        // Least squares at 1050 Hz over whole periods (168 samples each) after the filters settle.
        val from = 500; val n = 90 * 168
        var s = 0.0; var c = 0.0
        for (k in from until from + n) {
            s += left[k] * sin(2 * PI * k / 168); c += left[k] * cos(2 * PI * k / 168)
        }
        s *= 2.0 / n; c *= 2.0 / n
        // The sign tables weigh each bit by 1.4, so a half-scale modulation plays at 0.7.
        assertEquals(0.7, hypot(s, c), 0.01)
        var residual = 0.0
        for (k in from until from + n) {
            val e = left[k] - s * sin(2 * PI * k / 168) - c * cos(2 * PI * k / 168)
            residual += e * e
        }
        assertTrue("residual ${sqrt(residual / n)}", sqrt(residual / n) < 0.01)
        assertTrue("silence peak ${right.maxOf { abs(it) }}", right.all { abs(it) < 1e-3f })
        assertNull(module.audioTrack)
    }

    @Test
    fun leavesOutTheLastBlocksPadding() {
        // 2048 bytes of silence a channel, zeros after them to the end of the 4096-byte block.
        val padded = ByteArray(4096) { if (it < 2048) 0x69 else 0 }
        assertEquals(true, Rn.call { module.play(dsf(padded, padded, samples = 2048 * 8L).path, false, "", it) }.ok())
        context.awaitState("ended")
        val out = RecordingAudioTrack.written
        assertEquals(2048, out.size)
        assertTrue("peak ${out.maxOf { abs(it) }}", out.all { abs(it) < 1e-3f })
    }

    @Test
    fun pausesAndStopsSilently() {
        val silence = ByteArray(8 * 4096) { 0x69 }
        RecordingAudioTrack.gate = CountDownLatch(1)
        assertEquals(true, Rn.call { module.play(dsf(silence, silence).path, false, "", it) }.ok())
        assertTrue(RecordingAudioTrack.entered.tryAcquire(5, TimeUnit.SECONDS))
        module.pause()
        RecordingAudioTrack.gate!!.countDown()
        Thread.sleep(300)
        // The write under way (one block a channel, halved: 2 × 2048 floats) completes; no more.
        assertEquals(4096, RecordingAudioTrack.written.size)
        module.stop()
        Thread.sleep(300)
        assertEquals(listOf("playing", "paused"), context.states())
        assertEquals(4096, RecordingAudioTrack.written.size)
        assertFalse(module.isPlaying)
        assertNull(module.audioTrack)
    }

    @Test
    fun malformedDsfAnswersOnce() {
        // No "DSD " header: the promise rejects, once, and nothing plays.
        val answer = Rn.Answer()
        var rejects = 0
        val counting = object : Promise by answer {
            override fun reject(code: String, message: String?) { rejects++; answer.reject(code, message) }
        }
        module.play(File(app.cacheDir, "x.dsf").apply { writeBytes(ByteArray(92)) }.path, false, "", counting)
        answer.await()
        Thread.sleep(100)
        assertEquals("UNSUPPORTED", answer.rejectCode)
        assertEquals(1, rejects)
        assertTrue(context.states().isEmpty())
        // A block size too large to buffer fails in the decoder: one "error" event, playback over.
        val silence = ByteArray(4096) { 0x69 }
        assertEquals(true, Rn.call { module.play(dsf(silence, silence, 0x40000000, "y.dsf").path, false, "", it) }.ok())
        context.awaitState("error")
        Thread.sleep(100)
        assertEquals(listOf("playing", "error"), context.states())
        assertFalse(module.isPlaying)
    }

    private companion object {
        const val DSD64 = 2822400.0
    }
}
