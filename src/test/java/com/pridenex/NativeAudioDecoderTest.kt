/*
 * Drives NativeAudioDecoderModule on WAV and AIFF files written to the cache directory, and checks
 * the samples it hands to AudioTrack. RecordingAudioTrack shadows AudioTrack's float write and
 * appends every float to one shared list. When a gate latch is set, it signals entered and holds
 * the first write until the test counts the gate down, so a test can pause or unplug while a write
 * is under way. TrackBytes collects 16-bit byte writes through Robolectric's listener. Tests read
 * the module's state events from Rn.EventContext. tearDown invalidates the module and turns
 * EqManager off, so EQ settings do not carry into the next test.
 */
package com.pridenex

import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.log10

/** Records the floats written to AudioTracks (Robolectric's shadow takes only byte writes); can hold the first write. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    /**
     * The shadowed AudioTrack, read for its sample rate and channel count.
     */
    @RealObject private lateinit var real: AudioTrack
    /**
     * The count of floats written through this track; the playback head position is derived from
     * it.
     */
    private var floats = 0L

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // The gate works once: the first write releases entered, waits up to 5 seconds for the
        // test, then clears the gate so later writes pass straight through.
        gate?.let { entered.release(); it.await(5, TimeUnit.SECONDS); gate = null }
        // The playback thread appends while the test thread reads, so appends lock on the list.
        synchronized(written) { for (i in offset until offset + size) written.add(data[i]) }
        rate = real.sampleRate
        floats += size
        // Returning the full size reports that every float was accepted.
        return size
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = (floats / real.channelCount).toInt()

    companion object {
        // Shared by every track and every test, so setUp empties it. rate holds the rate of
        // whichever track wrote last.
        val written = ArrayList<Float>()
        @Volatile var rate = 0
        @Volatile var gate: CountDownLatch? = null
        val entered = Semaphore(0)
    }
}

/** Records the bytes written to AudioTracks (the 16-bit ones): [start] in setUp, [stop] in tearDown. */
class TrackBytes {
    private val out = ByteArrayOutputStream()
    /**
     * Only byte writes reach this listener; float writes are recorded by RecordingAudioTrack
     * instead.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _ ->
        synchronized(out) { out.write(data) }
    }

    fun start() = ShadowAudioTrack.addAudioDataListener(listener)
    fun stop() = ShadowAudioTrack.removeAudioDataListener(listener)
    /**
     * Locked because the playback thread may still be writing while the test reads.
     */
    fun bytes(): ByteArray = synchronized(out) { out.toByteArray() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class NativeAudioDecoderTest {
    private val app = RuntimeEnvironment.getApplication()

    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)
    /**
     * Reads the latest wake lock Robolectric's power manager has seen; it is false when none was
     * ever created.
     */
    private val wakeLockHeld get() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    @Before
    fun setUp() {
        // The written list is static, so it would otherwise keep samples from earlier tests.
        RecordingAudioTrack.written.clear()
    }

    @After
    fun tearDown() {
        module.invalidate()
        // EqManager's settings are global, so they are reset to disabled with a zero preamp and an
        // empty list.
        EqManager.updateConfig(false, 0.0, ArrayList())
    }

    /**
     * Fails the test unless the play promise resolves to true.
     */
    private fun play(file: File, paused: Boolean = false) =
        assertEquals(true, Rn.call { module.play(file.path, paused, "", it) }.ok())

    /**
     * Writes a 44-byte PCM WAV header. The RIFF size is 36 plus the data, the byte rate is rate ×
     * channels × 2, the block align is channels × 2, and samples are 16-bit.
     */
    private fun wav(rate: Int, channels: Int, samples: ShortArray, name: String = "t.wav"): File {
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        return File(app.cacheDir, name).apply { writeBytes(b.array()) }
    }

    @Test
    fun playsWavThroughTheEq() {
        // The values run from -8000 to 7999, so doubling them stays inside the 16-bit range and
        // nothing clips.
        val samples = ShortArray(8000) { ((it * 523) % 16000 - 8000).toShort() }
        // A +6 dB preamp doubles every sample.
        EqManager.updateConfig(true, 20 * log10(2.0), ArrayList())
        play(wav(8000, 2, samples))
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        val out = RecordingAudioTrack.written
        assertEquals(samples.size, out.size)
        // Each sample s should arrive as s × 2 / 32768: -8000 becomes -0.48828125.
        samples.forEachIndexed { i, s -> assertEquals(s * 2 / 32768f, out[i], 1e-5f) }
        assertFalse(Rn.wakeLockHeld())
        // Once "ended" has arrived, the module holds no AudioTrack.
        assertNull(module.audioTrack)
    }

    @Test
    fun playsBigEndian24BitAiff() {
        // 24-bit values between -4,000,000 and 3,999,999, stored as three bytes each, most
        // significant first.
        val samples = IntArray(3001) { (it * 2711) % 8_000_000 - 4_000_000 }
        val data = ByteArray(samples.size * 3)
        samples.forEachIndexed { i, s -> data[3 * i] = (s shr 16).toByte(); data[3 * i + 1] = (s shr 8).toByte(); data[3 * i + 2] = s.toByte() }
        val b = ByteBuffer.allocate(54 + data.size)
        // The FORM size of 46 plus data covers "AIFF" (4), the COMM chunk (8 + 18) and the SSND
        // header (8 + 8).
        b.put("FORM".toByteArray()).putInt(46 + data.size).put("AIFFCOMM".toByteArray()).putInt(18)
            .putShort(1).putInt(samples.size).putShort(24)
            // 44100 Hz as an 80-bit extended float: 2^15 times a mantissa whose top bit is the integer bit.
            .putShort((16383 + 15).toShort()).putLong(44100L shl 48)
            .put("SSND".toByteArray()).putInt(8 + data.size).putInt(0).putInt(0).put(data)
        play(File(app.cacheDir, "t.aiff").apply { writeBytes(b.array()) })
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        assertEquals(44100, RecordingAudioTrack.rate)
        // Each 24-bit sample becomes a float divided by 2^23 = 8388608, exactly and in order.
        assertEquals(samples.map { it / 8388608f }, RecordingAudioTrack.written)
    }

    @Test
    fun pausesSeeksAndResumes() {
        val file = wav(8000, 1, ShortArray(8000) { it.toShort() })
        // Holds the first float write so that pause lands while it is in progress.
        RecordingAudioTrack.gate = CountDownLatch(1)
        play(file)
        // Waits until the playback thread is inside that held write.
        assertTrue(RecordingAudioTrack.entered.tryAcquire(5, TimeUnit.SECONDS))
        assertTrue(wakeLockHeld)
        module.pause()
        assertFalse(wakeLockHeld)
        RecordingAudioTrack.gate!!.countDown()
        // Gives the released write time to finish before the count is checked.
        Thread.sleep(300)
        // The write under way completes (4096 frames a read); the next waits.
        assertEquals(4096, RecordingAudioTrack.written.size)
        // At 8000 samples a second, 0.25 lands on sample 2000 (value 2000), so 6000 more samples
        // play to the end.
        module.seek(0.25)
        module.resume()
        context.awaitState("ended")
        assertEquals(listOf("playing", "paused", "playing", "ended"), context.states())
        val out = RecordingAudioTrack.written
        assertEquals(4096 + 6000, out.size)
        assertEquals(2000 / 32768f, out[4096])
        assertEquals(7999 / 32768f, out.last())
    }

    @Test
    fun unpluggedHeadphonesPausePlayback() {
        RecordingAudioTrack.gate = CountDownLatch(1)
        play(wav(8000, 1, ShortArray(8000)))
        assertTrue(RecordingAudioTrack.entered.tryAcquire(5, TimeUnit.SECONDS))
        // Sends the unplugged-headphones broadcast and idles the main looper, so its receiver runs
        // before the held write is let go.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        shadowOf(Looper.getMainLooper()).idle()
        RecordingAudioTrack.gate!!.countDown()
        context.awaitState("paused")
        assertTrue(module.isPaused)
        assertFalse(wakeLockHeld)
    }

    @Test
    fun newPlayAndStopEndTheLoopSilently() {
        val samples = ShortArray(800) { 1000 }
        play(wav(8000, 1, samples, "a.wav"), paused = true)
        play(wav(8000, 1, samples, "b.wav"), paused = true)
        assertFalse(wakeLockHeld)
        // Each paused play emits "paused". The second play replaces the first, and resume after
        // stop must write nothing.
        module.stop()
        module.resume()
        Thread.sleep(300)
        assertEquals(listOf("paused", "paused"), context.states())
        assertTrue(RecordingAudioTrack.written.isEmpty())
        assertFalse(module.isPlaying)
        assertNull(module.audioTrack)
    }

    @Test
    fun rejectsWhatItCannotPlayOnce() {
        for (file in listOf(File(app.cacheDir, "x.mp3"), File(app.cacheDir, "x.wav"))) {
            // Sixty-four zero bytes are not a playable MP3 or WAV.
            file.writeBytes(ByteArray(64))
            val answer = Rn.Answer()
            var rejects = 0
            // Passes everything on to answer but counts reject calls, so a second rejection would
            // be seen.
            val counting = object : Promise by answer {
                override fun reject(code: String, message: String?) { rejects++; answer.reject(code, message) }
            }
            module.play(file.path, false, "", counting)
            answer.await()
            // Leaves time for a late second rejection to arrive and be counted.
            Thread.sleep(100)
            assertEquals("UNSUPPORTED", answer.rejectCode)
            assertEquals(1, rejects)
            assertFalse(module.isPlaying)
            assertFalse(wakeLockHeld)
        }
        // Rejected plays emit no state events.
        assertTrue(context.states().isEmpty())
    }

    @Test
    fun decimatesAbove192kHz() {
        // 0.1 s of a constant quarter-scale level at 384 kHz plays at 192 kHz, level kept.
        play(wav(384000, 1, ShortArray(38400) { 8192 }))
        context.awaitState("ended")
        assertEquals(192000, RecordingAudioTrack.rate)
        val out = RecordingAudioTrack.written
        assertEquals(19200, out.size)
        assertEquals(0.25f, out[10000], 1e-3f)
    }

    @Test
    fun playsAFileUriWithEscapes() {
        // "a b.wav" as a file uri spells its space %20.
        val file = wav(8000, 1, ShortArray(800) { 1000 }, "a b.wav")
        // The path with its space written as %20 must still open the same file.
        assertEquals(true, Rn.call { module.play("file://" + file.path.replace(" ", "%20"), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(800, RecordingAudioTrack.written.size)
    }
}
