package com.pridenex

import android.media.AudioFormat
import android.media.MediaFormat
import app.audio.EqManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * Playback through Android's own extractor and codec (PlatformDecodeJob). The device's codec is
 * Robolectric's ShadowMediaCodec running a test decoder that turns each input byte (8-bit unsigned)
 * into a 16-bit sample; the file's track is given to Robolectric's ShadowMediaExtractor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class PlatformDecodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)
    private val written = TrackBytes()
    private var decoded = 0
    private var failAt = 0

    @Before
    fun setUp() {
        RecordingAudioTrack.written.clear()
        EqManager.updateConfig(false, 0.0, ArrayList())
        written.start()
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(1000, 2000) { input, output ->
            check(++decoded != failAt) { "decoder died" }
            while (input.hasRemaining()) {
                val s = ((input.get().toInt() and 0xFF) - 128) shl 8
                output.put(s.toByte()).put((s shr 8).toByte())
            }
        })
    }

    @After
    fun tearDown() {
        module.invalidate()
        written.stop()
    }

    /** A file whose one audio track holds [data] for the test decoder. */
    private fun track(rate: Int, channels: Int, data: ByteArray, name: String,
                      format: MediaFormat = MediaFormat.createAudioFormat(MIME, rate, channels)): String {
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(16)) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
        return file.path
    }

    @Test
    fun playsTheCodecOutputThroughTheEq() {
        val input = ByteArray(6000) { (it * 37 % 120 + 68).toByte() }
        // A +6 dB preamp doubles every sample; a 16-bit codec plays on a 16-bit track.
        EqManager.updateConfig(true, 20 * log10(2.0), ArrayList())
        assertEquals(true, Rn.call { module.play(track(8000, 2, input, "t.ogg"), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        val expected = ByteArray(input.size * 2)
        input.forEachIndexed { i, b ->
            val s = ((b.toInt() and 0xFF) - 128) * 512
            expected[2 * i] = s.toByte(); expected[2 * i + 1] = (s shr 8).toByte()
        }
        assertArrayEquals(expected, written.bytes())
        assertFalse(Rn.wakeLockHeld())
        assertNull(module.audioTrack)
    }

    @Test
    fun decimatesAbove192kHzToFloat() {
        // 0.1 s of a constant quarter-scale level at 384 kHz plays as float at 192 kHz, level kept.
        assertEquals(true, Rn.call { module.play(track(384000, 1, ByteArray(38400) { (128 + 32).toByte() }, "hi.m4a"), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(192000, RecordingAudioTrack.rate)
        val out = RecordingAudioTrack.written
        assertEquals(19200, out.size)
        assertEquals(0.25f, out[10000], 1e-3f)
    }

    @Test
    fun floatOutputPlaysAsFloatAndIntegerPcmLabelledFloatAs16Bit() {
        // A codec whose output is its input, said to be float.
        ShadowMediaCodec.addDecoder(FLOAT_MIME, ShadowMediaCodec.CodecConfig(4000, 4000) { input, output -> output.put(input) })
        fun labelledFloat(channels: Int) = MediaFormat.createAudioFormat(FLOAT_MIME, 8000, channels).apply {
            setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT)
        }
        // A fade-in from near-silence (1e-20) into a sine sampled at its zero crossings (~1e-16, not 0).
        val sine = FloatArray(4000) { (sin(it * PI / 20) * 10.0.pow(minOf(0.0, it / 50.0 - 20))).toFloat() }
        val floatBytes = ByteBuffer.allocate(sine.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(sine) }.array()
        assertEquals(true, Rn.call { module.play(track(8000, 1, floatBytes, "f.m4a", labelledFloat(1)), false, "", it) }.ok())
        context.awaitState("ended")
        assertArrayEquals(sine, RecordingAudioTrack.written.toFloatArray(), 0f)
        assertEquals(0, written.bytes().size)
        // Asked for exactly: the same floats, bit-perfect.
        RecordingAudioTrack.written.clear()
        context.events.clear()
        assertEquals(true, Rn.call { module.play(track(8000, 1, floatBytes, "e.m4a", labelledFloat(1)), false, "float", it) }.ok())
        context.awaitState("ended")
        assertArrayEquals(sine, RecordingAudioTrack.written.toFloatArray(), 0f)

        // 16-bit stereo with a silent right channel reads as denormal floats: it plays as 16-bit.
        val pcm16 = ByteArray(8000) { if (it % 4 < 2) (it * 7).toByte() else 0 }
        context.events.clear()
        assertEquals(true, Rn.call { module.play(track(8000, 2, pcm16, "i.m4a", labelledFloat(2)), false, "", it) }.ok())
        context.awaitState("ended")
        assertArrayEquals(pcm16, written.bytes())
    }

    @Test
    fun aFailingCodecEndsPlaybackOnce() {
        failAt = 3
        val answer = Rn.call { module.play(track(8000, 1, ByteArray(8000) { 100 }, "bad.mp3"), false, "", it) }
        assertEquals(true, answer.ok())
        context.awaitState("error")
        Thread.sleep(300)
        // The codec's output trails its input by a pass (its first answer is the format), so one
        // buffer played before the third input killed it: one "error" event, playback over.
        assertEquals(listOf("playing", "error"), context.states())
        assertEquals(2000, written.bytes().size)
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    private companion object {
        const val MIME = "audio/x-test"
        const val FLOAT_MIME = "audio/x-test-float"
    }
}
