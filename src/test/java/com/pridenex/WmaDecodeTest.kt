package com.pridenex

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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

/**
 * WMA playback through the device's codec (wmaDecodeCoroutine). The ASF file is WaveformModuleTest's
 * (16 s of 8 kHz mono 16-bit PCM in 64 payloads); the device's WMA codec is Robolectric's
 * ShadowMediaCodec running a test decoder that turns each 16-bit sample s into -s / 2.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class WmaDecodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)
    private val asf = WaveformModuleTest()
    private val written = TrackBytes()
    private var decoded = 0
    private var failAt = 0

    @Before
    fun setUp() {
        written.start()
        ShadowMediaCodec.addDecoder("audio/x-ms-wma", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            check(++decoded != failAt) { "decoder died" }
            while (input.remaining() >= 2) {
                val s = -((input.get().toInt() and 0xFF) or (input.get().toInt() shl 8)) / 2
                output.put(s.toByte()).put((s shr 8).toByte())
            }
        })
    }

    @After
    fun tearDown() {
        module.invalidate()
        written.stop()
    }

    private fun play(name: String) =
        Rn.call { module.play(File(app.cacheDir, name).apply { writeBytes(asf.asf(1)) }.path, false, "", it) }.ok()

    @Test
    fun playsTheCodecOutputOfEachPayload() {
        assertEquals(true, play("t.wma"))
        assertEquals(16.0, module.currentDuration, 1e-9)
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        val samples = asf.square(64 * 2000, 16384)
        val expected = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, v -> val s = -v / 2; expected[2 * i] = s.toByte(); expected[2 * i + 1] = (s shr 8).toByte() }
        assertArrayEquals(expected, written.bytes())
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    @Test
    fun aFailingCodecEndsPlaybackOnce() {
        failAt = 3
        assertEquals(true, play("bad.asf"))
        context.awaitState("error")
        Thread.sleep(300)
        // DecodeFailureHandler kind 2: one "error" event with the codec's message, playback over.
        assertEquals(listOf("playing", "error"), context.states())
        assertEquals("decoder died", (context.events.last().second as ReadableMap).getString("message"))
        // The codec's output trails its input by a pass: one payload played before the third killed it.
        assertEquals(4000, written.bytes().size)
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    @Test
    fun aFileThatIsNoAsfIsUnsupported() {
        val answer = Rn.call { module.play(File(app.cacheDir, "x.wma").apply { writeBytes(ByteArray(256)) }.path, false, "", it) }
        answer.await()
        assertEquals("UNSUPPORTED", answer.rejectCode)
        assertEquals(0, decoded)
        assertTrue(context.states().isEmpty())
    }
}
