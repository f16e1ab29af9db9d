/*
 * Plays DSD files through NativeAudioDecoderModule and checks bit by bit what reaches the output:
 * DoP on the recorded AudioTrack, native DSD or DoP to a USB DAC, PCM from raw and
 * uncompressed-DST DFF files, and the error paths. Each test builds small DSF and DFF files byte
 * by byte in the cache directory, plays them, and waits for the module's state events on the event
 * context. Recorded floats are scaled by 2^23 back to 24-bit integers, so DoP markers and DSD
 * bytes can be read from them. RecordingAudioTrack and UsbOutput keep static state, so setUp and
 * tearDown clear the recording, the EQ, any USB output and the USB failure time around every test.
 * The last tests reach BitPerfectModule: its DoP test, the integer-output preference as
 * TappedAudioSink sees it, and mixer formats reported from a shadowed AudioManager.
 */
package com.pridenex

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import app.audio.EqManager
import app.audio.UsbOutput
import app.stubs.StandInDac
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.norrivo.kotlinaudio.players.components.TappedAudioSink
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/** DSD as it is (DoP on the AudioTrack, DoP or native DSD to the USB driver), DFF and DST, and the DoP test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class DsdOutputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Rn.EventContext()
    private val module = NativeAudioDecoderModule(context)

    @Before
    fun setUp() {
        RecordingAudioTrack.written.clear()
        EqManager.updateConfig(false, 0.0, ArrayList())
        // The USB host feature is declared for every test, and then the main looper runs five
        // seconds of posted work before the test starts.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        // This is cleared here, in tearDown and before the second DAC play, so each play starts
        // with no recorded USB failure time.
        UsbOutput.lastFailureTime = 0L
    }

    @After
    fun tearDown() {
        // The module is invalidated first, and then UsbOutput is stopped as well, because its
        // state is static and outlives the module instance.
        module.invalidate()
        UsbOutput.stopNow("the test ended")
        UsbOutput.lastFailureTime = 0L
    }

    /** [n] bytes of a pattern that is no DSD silence, different on each channel ([seed]). */
    private fun pattern(n: Int, seed: Int) = ByteArray(n) { (it * 7 + seed).toByte().let { b -> if (b == 0x69.toByte()) 0 else b } }

    /** A stereo DSD64 DSF of one 4096-byte block a channel; bits lowest first, as DSF has them. */
    private fun dsf(left: ByteArray, right: ByteArray, name: String = "t.dsf"): File {
        // The 92-byte header is a 28-byte "DSD " chunk (file size 92 + 8192, no metadata offset),
        // then a 52-byte "fmt " chunk, then the 12-byte head of the "data" chunk, whose size
        // counts its 8192 sample bytes.
        val h = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN)
        // The fmt fields are version 1, format 0, channel type 2, two channels, DSD64, 1 bit a
        // sample, 4096 × 8 samples a channel, block size 4096 and a reserved 0.
        h.put("DSD ".toByteArray()).putLong(28).putLong(92L + 8192).putLong(0)
            .put("fmt ".toByteArray()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(DSD64)
            .putInt(1).putLong(4096 * 8L).putInt(4096).putInt(0)
            .put("data".toByteArray()).putLong(12L + 8192)
        // One 4096-byte left block is followed by one right block, the per-block channel layout of
        // DSF.
        return File(app.cacheDir, name).apply { writeBytes(h.array() + left + right) }
    }

    /** A stereo DSD64 DFF: raw [data] (a byte of each channel in turn), or, with [frames], a "DST " chunk of those frames. */
    private fun dff(data: ByteArray?, frames: List<ByteArray> = emptyList(), name: String = "t.dff"): File {
        // A chunk is a 4-byte id, an 8-byte big-endian size (ByteBuffer's default order), the
        // body, and a zero pad byte when the body length is odd; the size leaves the pad out.
        fun chunk(id: String, body: ByteArray) = ByteBuffer.allocate(12 + body.size + body.size % 2)
            .put(id.toByteArray()).putLong(body.size.toLong()).put(body).array()
        // PROP holds "SND ", the sample rate, two channels named SLFT and SRGT, and a CMPR of "DSD
        // " or "DST " followed by an empty name.
        val prop = "SND ".toByteArray() + chunk("FS  ", ByteBuffer.allocate(4).putInt(DSD64).array()) +
            chunk("CHNL", ByteBuffer.allocate(10).putShort(2).put("SLFTSRGT".toByteArray()).array()) +
            chunk("CMPR", (if (data != null) "DSD " else "DST ").toByteArray() + byteArrayOf(0, 0))
        // With data there is one "DSD " chunk of interleaved bytes; otherwise a "DST " chunk whose
        // FRTE gives the frame count and 75 frames a second, followed by one DSTF chunk a frame.
        val sound = if (data != null) chunk("DSD ", data)
        else chunk("DST ", chunk("FRTE", ByteBuffer.allocate(6).putInt(frames.size).putShort(75).array()) +
            frames.fold(ByteArray(0)) { all, f -> all + chunk("DSTF", f) })
        val body = "DSD ".toByteArray() + chunk("FVER", byteArrayOf(1, 5, 0, 0)) + chunk("PROP", prop) + sound
        // The FRM8 size counts everything after its 12-byte header.
        return File(app.cacheDir, name).apply { writeBytes("FRM8".toByteArray() + ByteBuffer.allocate(8).putLong(body.size.toLong()).array() + body) }
    }

    /**
     * Reverses the bit order of each byte: Integer.reverse moves bit 0 to bit 31, and the shift by
     * 24 brings the reversed byte back down, so 0x01 becomes 0x80 and 0x06 becomes 0x60.
     */
    private fun reversed(bytes: ByteArray) = ByteArray(bytes.size) { (Integer.reverse(bytes[it].toInt()) ushr 24).toByte() }

    /**
     * Takes the message of each NativeAudioDecoderState event in order, reading the list under its
     * own lock.
     */
    private fun messages(): List<String?> = synchronized(context.events) {
        context.events.filter { it.first == "NativeAudioDecoderState" }.map { (it.second as ReadableMap).getString("message") }
    }

    @Test
    fun dsfPlaysAsDopOnTheTrack() {
        val left = pattern(4096, 1)
        val right = pattern(4096, 2)
        // DoP through Android's mixer needs the media volume at its maximum.
        val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        assertEquals(true, Rn.call { module.play(dsf(left, right).path, false, "float", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        // DoP at 2822400 / 16 Hz: each sample a marker above the first DSD byte, then the second.
        assertEquals(176400, RecordingAudioTrack.rate)
        // Each float times 8388608 (2^23), rounded, gives back its 24-bit integer; out holds left
        // and right in turn.
        val out = RecordingAudioTrack.written.map { Math.round(it * 8388608f) }
        val frames = out.size / 2
        for (f in 0 until frames) {
            // Markers alternate from frame 0: 0x05 on even frames and 0xFA on odd ones, in bits 16
            // to 23 of both channels.
            val marker = if (f % 2 == 0) 0x05 else 0xFA
            assertEquals("frame $f", marker, out[2 * f] shr 16 and 0xFF)
            assertEquals("frame $f", marker, out[2 * f + 1] shr 16 and 0xFF)
        }
        // Idle frames (0x69) lead in and out; between them the DSD bytes in order, highest bit first.
        val start = (0 until frames).first { out[2 * it] and 0xFFFF != 0x6969 }
        // Byte i comes from frame start + i / 2: an even i from bits 8 to 15 and an odd i from
        // bits 0 to 7, so byte 5 is the low byte of frame start + 2. The 4096 bytes fill 2048
        // frames.
        val l = ByteArray(4096) { (out[2 * (start + it / 2)] shr (8 - 8 * (it % 2))).toByte() }
        val r = ByteArray(4096) { (out[2 * (start + it / 2) + 1] shr (8 - 8 * (it % 2))).toByte() }
        // The output bytes are the file's bytes with their bit order reversed.
        assertArrayEquals(reversed(left), l)
        assertArrayEquals(reversed(right), r)
        // Every frame after the 2048 data frames is idle again on both channels.
        assertTrue((start + 2048 until frames).all { out[2 * it] and 0xFFFF == 0x6969 && out[2 * it + 1] and 0xFFFF == 0x6969 })
    }

    @Test
    fun dopStopsWhenTheMediaVolumeLeavesFull() {
        val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume is set one step below the maximum.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1, 0)
        assertEquals(true, Rn.call { module.play(dsf(pattern(4096, 1), pattern(4096, 2)).path, false, "float", it) }.ok())
        context.awaitState("error")
        // The pause lets any late event or write show up before the checks.
        Thread.sleep(200)
        // The watchdog stops DoP after its lead-in of idle frames: Android's mixer would scale its markers away.
        assertEquals(listOf("playing", "error"), context.states())
        assertEquals("dop-needs-pcm", messages().last())
        // 176400 / 20 × 2 = 17640 floats is a twentieth of a second of stereo DoP, the lead-in
        // written before playback stopped.
        assertEquals(176400 / 20 * 2, RecordingAudioTrack.written.size)
        assertFalse(module.isPlaying)
    }

    @Test
    fun dffPlaysRawAndUncompressedDstAndRefusesCodedDst() {
        // Raw DSD: all ones on the left, all zeros on the right, converted to PCM.
        val raw = ByteArray(2 * 4704 * 4) { if (it % 2 == 0) 0xFF.toByte() else 0 }
        // The promise resolves once playback starts; the outcome arrives later as state events.
        assertEquals(true, Rn.call { module.play(dff(raw).path, false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(176400, RecordingAudioTrack.rate)
        var out = RecordingAudioTrack.written.toList()
        // Every frame of the data plays: its bits a channel, at 176400 of DSD64's rate, both channels.
        assertEquals(raw.size / 2 * 8L * 176400 / DSD64 * 2, out.size.toLong())
        // In the last frame the all-ones left channel decodes strongly positive and the all-zeros
        // right channel strongly negative.
        assertTrue(out[out.size - 2] > 0.5f && out[out.size - 1] < -0.5f)

        // DST frames stored uncompressed (first byte 0): the same, through the DST decoder.
        RecordingAudioTrack.written.clear()
        context.events.clear()
        // A frame is a 0 byte and then 2 × 4704 interleaved bytes; 2822400 / 75 / 8 = 4704 bytes a
        // channel is one frame's length at DSD64.
        val frame = byteArrayOf(0) + raw.copyOf(2 * 4704)
        assertEquals(true, Rn.call { module.play(dff(null, List(4) { frame }, "u.dff").path, false, "", it) }.ok())
        context.awaitState("ended")
        out = RecordingAudioTrack.written.toList()
        // Three frames give 3 × 2 × 4704 × 8 / 16 = 14112 = 4704 × 3 floats, so more than that
        // means the fourth frame played too.
        assertTrue(out.size > 4704 * 3)
        assertTrue(out[out.size - 2] > 0.5f && out[out.size - 1] < -0.5f)

        // Coded frames (top bit set) are refused: nothing plays, one "error".
        context.events.clear()
        // The payload is the same, but the first byte has its top bit set.
        val coded = byteArrayOf(0x80.toByte()) + raw.copyOf(2 * 4704)
        assertEquals(true, Rn.call { module.play(dff(null, List(4) { coded }, "c.dff").path, false, "", it) }.ok())
        context.awaitState("error")
        Thread.sleep(200)
        assertEquals(listOf("playing", "error"), context.states())
        assertEquals("the DST decoder produced no audio", messages().last())
    }

    /** The bytes the DAC got in its 4-byte slots, both channels, from the first frame that is no silence on. */
    private fun slots(dac: StandInDac, silence: (ByteArray, Int) -> Boolean): ByteArray {
        // Each 8-byte group of the played bytes is one stereo frame of two 4-byte slots.
        val played = dac.played.toByteArray()
        // silence is tested at each frame's offset; first throws NoSuchElementException if every
        // frame is silent.
        val start = (0 until played.size / 8).first { !silence(played, it * 8) }
        return played.copyOfRange(start * 8, played.size)
    }

    @Test
    fun dsdGoesToTheDacAsNativeDsdOrDop() {
        val left = pattern(4096, 1)
        val right = pattern(4096, 2)
        // A DAC that takes raw data: native DSD, 32 bits a slot at 2822400 / 32 Hz, bytes in time order.
        var dac = StandInDac.attach(app, true, true)
        assertEquals(true, Rn.call { module.play(dsf(left, right).path, false, "pcm24", it) }.ok())
        context.awaitState("ended")
        // 2822400 / 32 = 88200 slots a second, each carrying 32 DSD bits of one channel.
        assertEquals(88200, dac.rate)
        // An 8-byte frame made wholly of idle bytes counts as silence.
        var got = slots(dac) { b, at -> (0 until 8).all { b[at + it] == 0x69.toByte() } }
        // Native slots hold four bit-reversed bytes of one channel in time order: left bytes 0 to
        // 3, right bytes 0 to 3, then left bytes 4 to 7.
        assertArrayEquals(reversed(left).copyOf(4), got.copyOfRange(0, 4))
        assertArrayEquals(reversed(right).copyOf(4), got.copyOfRange(4, 8))
        assertArrayEquals(reversed(left).copyOfRange(4, 8), got.copyOfRange(8, 12))
        // The first DAC's output is stopped before the next DAC is attached.
        UsbOutput.stopNow("next DAC")

        // A PCM-only DAC: DoP at 2822400 / 16 Hz in its 24-bit setting: 0, second byte, first byte, marker.
        context.events.clear()
        dac = StandInDac.attach(app, true)
        UsbOutput.lastFailureTime = 0L
        assertEquals(true, Rn.call { module.play(dsf(left, right, "d.dsf").path, false, "pcm24", it) }.ok())
        context.awaitState("ended")
        assertEquals(176400, dac.rate)
        // A DoP frame counts as silence when its two left data bytes and the right channel's
        // second DSD byte are idle.
        got = slots(dac) { b, at -> b[at + 1] == 0x69.toByte() && b[at + 2] == 0x69.toByte() && b[at + 5] == 0x69.toByte() }
        // The first data frame may carry either marker, so the alternation is checked from the one
        // found.
        val marker = got[3]
        assertTrue(marker == 0x05.toByte() || marker == 0xFA.toByte())
        for (f in 0 until 2048) {
            // XOR with 0x05 and 0xFA swaps the markers: 0x05 xor 0x05 xor 0xFA = 0xFA, and 0xFA
            // gives 0x05 the same way.
            val m = if (f % 2 == 0) marker else (marker.toInt() xor 0x05 xor 0xFA).toByte()
            assertEquals(m, got[f * 8 + 3])
            assertEquals(m, got[f * 8 + 7])
            // Frame f carries bytes 2f and 2f + 1: the first DSD byte in slot byte 2 and the
            // second in slot byte 1, under the marker in byte 3.
            assertEquals(reversed(left)[2 * f], got[f * 8 + 2])
            assertEquals(reversed(left)[2 * f + 1], got[f * 8 + 1])
            assertEquals(reversed(right)[2 * f], got[f * 8 + 6])
        }
    }

    @Test
    fun aDacThatGoesAwayEndsPlaybackWithItsError() {
        val dac = StandInDac.attach(app, true)
        // 64 blocks of idle bytes a channel: 262144 × 8 / 2822400 ≈ 0.74 s of playback.
        val long = ByteArray(4096 * 64) { 0x69 }
        // The header is the same as dsf() builds, with its sizes set for 2 × long.size data bytes.
        val h = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN)
        h.put("DSD ".toByteArray()).putLong(28).putLong(92L + 2 * long.size).putLong(0)
            .put("fmt ".toByteArray()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(DSD64)
            .putInt(1).putLong(long.size * 8L).putInt(4096).putInt(0).put("data".toByteArray()).putLong(12L + 2 * long.size)
        val file = File(app.cacheDir, "long.dsf").apply { writeBytes(h.array() + long + long) }
        assertEquals(true, Rn.call { module.play(file.path, false, "pcm32", it) }.ok())
        Thread.sleep(300)
        (app.getSystemService(Context.USB_SERVICE) as UsbManager).let { shadowOf(it).removeUsbDevice(dac.device) }
        dac.open = false
        context.awaitState("error")
        Thread.sleep(200)
        assertEquals(listOf("playing", "error"), context.states())
        // Any non-empty error message is accepted.
        assertTrue(messages().last()!!.isNotEmpty())
        assertFalse(module.isPlaying)
    }

    @Test
    fun dopTestResolvesThroughBitPerfectModule() {
        val bitPerfect = BitPerfectModule(context)
        assertEquals(true, Rn.call { bitPerfect.runDopTest("float", 64, 44100, it) }.ok())
        // DSD64 as DoP on a float track: 176400 Hz, every sample under its frame's marker, 0x05 and 0xFA in turn.
        assertEquals(176400, RecordingAudioTrack.rate)
        val out = RecordingAudioTrack.written
        // More than 176400 × 2 × 5 floats, that is over five seconds of stereo, were written.
        assertTrue(out.size > 176400 * 2 * 5)
        // Markers sit on every frame from the first, so there is no idle lead-in to skip here.
        for (f in 0 until 20000) {
            val marker = if (f % 2 == 0) 0x05 else 0xFA
            assertEquals(marker, Math.round(out[2 * f] * 8388608f) shr 16 and 0xFF)
            assertEquals(marker, Math.round(out[2 * f + 1] * 8388608f) shr 16 and 0xFF)
        }
    }

    @Test
    fun preferIntegerOutputReachesThePlayersSink() {
        val bitPerfect = BitPerfectModule(context)
        // This proxy sink reports every format as directly supported, so any refusal comes from
        // TappedAudioSink.
        val inner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AudioSink::class.java)) { _, method, _ ->
            if (method.name == "supportsFormat") true else if (method.name == "getFormatSupport") AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY else null
        } as AudioSink
        val sink = TappedAudioSink(inner)
        val float = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW)
            .setPcmEncoding(C.ENCODING_PCM_FLOAT).setSampleRate(96000).setChannelCount(2).build()
        bitPerfect.setPreferIntegerOutput(true)
        // With integer output preferred, float PCM is refused even though the inner sink would
        // take it.
        assertFalse(sink.supportsFormat(float))
        bitPerfect.setPreferIntegerOutput(false)
        assertTrue(sink.supportsFormat(float))
    }

    @Test
    @Config(shadows = [RecordingAudioTrack::class, MixerAudioManager::class])
    fun mixerFormatsAreReportedThroughTheirLabels() {
        val manager = app.getSystemService(AudioManager::class.java)
        // A USB output device is registered before the mixer query.
        shadowOf(manager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build(), false)
        val pcm24 = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_24BIT_PACKED).setSampleRate(96000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        // There is one mixer format: 24-bit packed stereo at 96 kHz with bit-perfect behaviour.
        MixerAudioManager.mixers = listOf(AudioMixerAttributes.Builder(pcm24).setMixerBehavior(AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT).build())
        val mixer = (Rn.call { BitPerfectModule(context).mixerFormats(it) }.await() as ReadableArray).getMap(0)!!
        // The name joins the encoding label, the rate, the channel label and "(bit-perfect)".
        assertEquals("PCM 24-bit packed 96000 Hz stereo (bit-perfect)", mixer.getString("name"))
        assertEquals("PCM 24-bit packed", mixer.getString("encoding"))
        assertEquals("stereo", mixer.getString("channelMask"))
        assertEquals(96000, mixer.getInt("sampleRate"))
        assertTrue(mixer.getBoolean("bitPerfect"))
    }

    /** The mixer formats that the output device offers (Robolectric's AudioManager has none). */
    @Implements(AudioManager::class)
    class MixerAudioManager : ShadowAudioManager() {
        /**
         * getSupportedMixerAttributes exists on AudioManager from API 34.
         */
        @Implementation(minSdk = 34)
        protected fun getSupportedMixerAttributes(device: AudioDeviceInfo): List<AudioMixerAttributes> = mixers

        companion object {
            /**
             * The test sets this before querying; it lives in the companion, so it is shared by
             * every shadow instance.
             */
            var mixers = emptyList<AudioMixerAttributes>()
        }
    }

    private companion object {
        /**
         * DSD64's bit rate for each channel is 64 × 44100.
         */
        const val DSD64 = 2822400
    }
}
