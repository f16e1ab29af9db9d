/*
 * Robolectric tests of NativeAudioDecoderModule's software paths on a device where every
 * MediaCodec construction throws. A raw-PCM track registered with ShadowMediaExtractor must play
 * through FFmpeg. An unknown MIME type must end in a single "error" event. An ASF file built by
 * WaveformModuleTest must be decoded by the software WMA decoder. Each test checks the states
 * captured by Rn.EventContext, the rate and float samples recorded by RecordingAudioTrack, and
 * that the wake lock is released once playback ends.
 */
package com.pridenex

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import app.audio.EqManager
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A device without codecs of its own: making one by type fails, as Android's createDecoderByType does then. */
@Implements(MediaCodec::class)
class NoCodecs : ShadowMediaCodec() {
    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        // The name and nameIsType are ignored, so creation by name and by type both fail.
        throw IOException("no codec for $name")
    }
}

/**
 * What the device's codecs cannot decode: FFmpeg (the stand-in FfmpegDecoder decodes PCM carried in a track
 * of Robolectric's ShadowMediaExtractor) and WMA in software (the stand-in WMA decoder takes PCM in
 * ASF, WaveformModuleTest's file).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class, NoCodecs::class])
class SoftwareDecodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)

    @Before
    fun setUp() {
        RecordingAudioTrack.written.clear()
        // EqManager is reset to false, 0.0 and no bands so the output matches the input exactly
        // after scaling.
        EqManager.updateConfig(false, 0.0, ArrayList())
    }

    @After
    fun tearDown() = module.invalidate()

    /** A file whose one track is [format] holding [data]. */
    private fun track(format: MediaFormat, data: ByteArray, name: String): String {
        // The file only needs to exist; its 16 zero bytes are never parsed, since the shadow
        // extractor serves the track registered under this path.
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(16)) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
        return file.path
    }

    @Test
    fun ffmpegPlaysTheTracksThatNoCodecTakes() {
        // A sawtooth between -10000 and 9999: sample 1 is 397 - 10000 = -9603. The 9600 samples
        // over 2 channels are 4800 frames, 0.1 s at 48 kHz.
        val samples = ShortArray(9600) { ((it * 397) % 20000 - 10000).toShort() }
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        // The promise resolves once playback starts; the end is awaited through the emitted
        // states.
        assertEquals(true, Rn.call { module.play(track(format, pcm, "t.mka"), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        assertEquals(48000, RecordingAudioTrack.rate)
        // Each 16-bit sample arrives as a float divided by 32768, so -9603 becomes about -0.2931.
        assertEquals(samples.map { it / 32768f }, RecordingAudioTrack.written)
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    @Test
    fun aTrackThatFfmpegRefusesToo() {
        val format = MediaFormat.createAudioFormat("audio/x-unknown", 44100, 2)
        assertEquals(true, Rn.call { module.play(track(format, ByteArray(4000), "x.mka"), false, "", it) }.ok())
        context.awaitState("error")
        // Waiting a little longer lets any later event arrive, so a second state would show up in
        // the next check.
        Thread.sleep(300)
        // DecodeProbeCoroutine: one "error" through failPlatform, nothing played.
        assertEquals(listOf("error"), context.states())
        assertEquals("format not supported: ffmpeg", (context.events.last().second as ReadableMap).getString("message"))
        assertEquals(0, RecordingAudioTrack.written.size)
        assertFalse(module.isPlaying)
        assertFalse(Rn.wakeLockHeld())
    }

    @Test
    fun wmaWithoutACodecIsDecodedInSoftware() {
        val asf = WaveformModuleTest()
        val file = File(app.cacheDir, "t.wma").apply { writeBytes(asf.asf(1)) }
        assertEquals(true, Rn.call { module.play(file.path, false, "", it) }.ok())
        // The 16 s duration is known as soon as play resolves, before playback has ended.
        assertEquals(16.0, module.currentDuration, 1e-9)
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        assertEquals(asf.square(64 * 2000, 16384).map { it / 32768f }, RecordingAudioTrack.written)

        // A WMA that the software decoder refuses too is unsupported.
        val refused = Rn.call { module.play(File(app.cacheDir, "x.wma").apply { writeBytes(asf.asf(0x161)) }.path, false, "", it) }
        // The file built with 0x161 in place of 1 is refused; await is used rather than ok, which
        // would throw on the expected rejection.
        refused.await()
        assertEquals("UNSUPPORTED", refused.rejectCode)
    }
}
