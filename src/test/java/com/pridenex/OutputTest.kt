/*
 * Covers OutputGainModule and AudioOutputModule under Robolectric. playBlock pushes one 48 kHz
 * stereo 16-bit block with the given tags through PcmGainProcessor, as the ExoPlayer path runs it.
 * This gives signalStatus and the ReplayGain result a recent player to report. device builds an
 * AudioDeviceInfo and fills its port fields by reflection, so getCurrentOutput and the output
 * watcher see sinks with names, rates, masks and formats. ReplayGainHelper holds static settings:
 * reset() restores mode and album preference and bumps updatedAt after each test.
 */
package com.pridenex

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import app.audio.FineVolume
import app.audio.PcmGainProcessor
import app.audio.ReplayGainHelper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/** Output gain (fine volume, ReplayGain mode, signal path) and output reporting. */
@RunWith(RobolectricTestRunner::class)
class OutputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val context = Rn.EventContext()
    /**
     * Events the modules emit, stored as name-to-payload pairs.
     */
    private val events = context.events

    @After
    fun reset() {
        ReplayGainHelper.mode = 0
        ReplayGainHelper.preferAlbum = false
        ReplayGainHelper.updatedAt++
    }

    /** An output device; the builder leaves unset the port's id, name, role and capabilities, which every real port has. */
    private fun device(id: Int, type: Int, name: String?, rates: IntArray = IntArray(0), masks: IntArray = IntArray(0), formats: IntArray = IntArray(0)) =
        AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // mPort is the port behind the device info; the mId of its handle becomes the device
            // id.
            val port = ReflectionHelpers.getField<Any>(it, "mPort")
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
            ReflectionHelpers.setField(port, "mName", name)
            ReflectionHelpers.setField(port, "mRole", 2) // a sink
            ReflectionHelpers.setField(port, "mSamplingRates", rates)
            ReflectionHelpers.setField(port, "mChannelMasks", masks)
            // No channel index masks, so only mChannelMasks describe the channels.
            ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
            ReflectionHelpers.setField(port, "mFormats", formats)
        }

    /** One 16-bit stereo block through the ExoPlayer path's processor, as the player would run it. */
    private fun playBlock(tags: Map<String, String>): PcmGainProcessor = PcmGainProcessor().apply {
        onTrackTags(tags)
        configure(48000, 2, 16)
        // Two frames: left 1000 and right -1000, then one silent frame. flip makes the four shorts
        // readable from the start.
        val src = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(1000).putShort(-1000).putShort(0).putShort(0)
        process(src.flip() as ByteBuffer, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN))
    }

    @Test
    fun fineVolumeLevelsKeysAndEvents() {
        val module = OutputGainModule(context)
        // Starts from Android's maximum music volume, which the module reports as level 100.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val on = Rn.call { module.setFineVolume(true, false, it) }.ok() as JavaOnlyMap
        assertTrue(on.getBoolean("enabled"))
        // Android's volume at the top is level 100.
        assertEquals(100, on.getInt("level"))
        assertEquals("mixed", on.getString("path"))

        val half = Rn.call { module.setFineVolumeLevel(50, it) }.ok() as JavaOnlyMap
        assertEquals(50, half.getInt("level"))
        // Android's volume steps to an index at or above the target and the rest is a trim.
        assertEquals(FineVolume.levelToDb(50), half.getDouble("levelDb"), 1e-9)
        assertTrue(half.getDouble("trimDb") < 0.0)
        val index = half.getInt("androidIndex")
        assertEquals(index, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Setting a level emits exactly one FineVolume event, marked as not coming from keys.
        assertEquals("FineVolume" to JavaOnlyMap.of("level", 50, "byKeys", false), events.single())

        // A volume key moves the level one step and says so.
        assertTrue(FineVolume.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals("FineVolume" to JavaOnlyMap.of("level", 51, "byKeys", true), events.last())

        // Refreshing puts Android's volume back where the level needs it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        val refreshed = Rn.call { module.refreshFineVolume(it) }.ok() as JavaOnlyMap
        assertEquals(51, refreshed.getInt("level"))
        assertEquals(refreshed.getInt("androidIndex"), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // After the refresh, Android's volume is back at or above the index that level 50 needed.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= index)
        assertEquals(51, (Rn.call { module.fineVolumeStatus(it) }.ok() as JavaOnlyMap).getInt("level"))

        val off = Rn.call { module.setFineVolume(false, false, it) }.ok() as JavaOnlyMap
        assertFalse(off.getBoolean("enabled"))
        assertEquals(0.0, off.getDouble("trimDb"), 0.0)
        // Disabled, a level is neither taken nor announced.
        assertEquals(51, (Rn.call { module.setFineVolumeLevel(20, it) }.ok() as JavaOnlyMap).getInt("level"))
        assertEquals(2, events.size)
    }

    @Test
    fun replayGainModeReachesThePlayer() {
        val module = OutputGainModule(context)
        val tags = mapOf("REPLAYGAIN_TRACK_GAIN" to "-3 dB", "REPLAYGAIN_ALBUM_GAIN" to "+8 dB", "REPLAYGAIN_ALBUM_PEAK" to "0.5")
        // Plays one block with the tags, then reads the gain the processor reports.
        fun appliedDb(): Double {
            playBlock(tags)
            val status = Rn.call { module.signalStatus(it) }.ok() as JavaOnlyMap
            return status.getMap("processor")!!.getDouble("replayGainDb")
        }
        // Album values first, +8 dB capped by the 0.5 peak's headroom.
        assertEquals(true, Rn.call { module.setReplayGain("gainNoClip", true, it) }.ok())
        // The album gain of +8 dB is capped because a peak of 0.5 leaves 20·log10(1/0.5) = 6.0206
        // dB of headroom.
        assertEquals(6.0206, appliedDb(), 1e-4)
        assertEquals(true, Rn.call { module.setReplayGain("gain", false, it) }.ok())
        // Mode "gain" without album preference uses the track value, -3 dB.
        assertEquals(-3.0, appliedDb(), 1e-9)
        // An unknown mode is off.
        assertEquals(true, Rn.call { module.setReplayGain("loud", false, it) }.ok())
        assertEquals(0.0, appliedDb(), 0.0)
    }

    @Test
    fun signalStatusFollowsThePlayer() {
        val module = OutputGainModule(context)
        playBlock(emptyMap())
        val status = Rn.call { module.signalStatus(it) }.ok() as JavaOnlyMap
        val exo = status.getMap("exo")!!
        // format reports the 16 bits passed to configure in playBlock.
        assertEquals(listOf(48000, 2, 16), listOf(exo.getInt("sampleRate"), exo.getInt("channels"), exo.getInt("format")))
        val processor = status.getMap("processor")!!
        assertEquals("exo", processor.getString("engine"))
        assertEquals(48000, processor.getInt("sampleRate"))
        assertFalse(status.getMap("volume")!!.getBoolean("enabled"))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), status.getInt("mediaVolumeMax"))
        assertTrue(status.hasKey("mixerRate"))
        assertTrue(status.getMap("native")!!.hasKey("via"))

        // A player silent for over two seconds has no processor to report.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val later = Rn.call { module.signalStatus(it) }.ok() as JavaOnlyMap
        // The "processor" key stays in the status, with a null value.
        assertTrue(later.hasKey("processor"))
        assertNull(later.getMap("processor"))
    }

    @Test
    fun outputIsReportedAndWatched() {
        val module = AudioOutputModule(context)
        val shadow = shadowOf(audio)
        // No output devices are registered yet, so there is no current output.
        assertNull(Rn.call { module.getCurrentOutput(it) }.ok())

        shadow.addOutputDevice(device(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null), false)
        // The USB name carries spaces, which the report trims to "DAC".
        val usb = device(2, AudioDeviceInfo.TYPE_USB_DEVICE, " DAC ", intArrayOf(44100, 96000), intArrayOf(AudioFormat.CHANNEL_OUT_STEREO), intArrayOf(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_FLOAT))
        shadow.addOutputDevice(usb, false)
        // A USB DAC goes before the speaker.
        val current = Rn.call { module.getCurrentOutput(it) }.ok() as JavaOnlyMap
        // Rates, channel counts and encodings come back as double arrays; CHANNEL_OUT_STEREO is
        // reported as 2 channels.
        assertEquals(JavaOnlyMap.of("name", "DAC", "type", AudioDeviceInfo.TYPE_USB_DEVICE, "kind", "usbDac", "isUsb", true,
            "sampleRates", JavaOnlyArray.of(44100.0, 96000.0), "channelCounts", JavaOnlyArray.of(2.0),
            "encodings", JavaOnlyArray.of(AudioFormat.ENCODING_PCM_16BIT.toDouble(), AudioFormat.ENCODING_PCM_FLOAT.toDouble())), current)

        // Watching starts with the outputs already there (as Android reports them), once however often it is asked.
        assertEquals(true, Rn.call { module.startWatching(it) }.ok())
        assertEquals(true, Rn.call { module.startWatching(it) }.ok())
        // Two startWatching calls produce only one event, which carries the current output.
        assertEquals(listOf(AudioOutputModule.EVENT to current), events)
        // Unplugging the DAC tells React that the speaker plays now.
        shadow.removeOutputDevice(usb, true)
        val (name, payload) = events.last()
        assertEquals(AudioOutputModule.EVENT, name)
        assertEquals("speaker", (payload as JavaOnlyMap).getString("kind"))

        assertEquals(true, Rn.call { module.stopWatching(it) }.ok())
        // After stopWatching, re-adding the DAC with notification on adds no event, so the count
        // stays at 2.
        shadow.addOutputDevice(usb, true)
        assertEquals(2, events.size)
    }
}
