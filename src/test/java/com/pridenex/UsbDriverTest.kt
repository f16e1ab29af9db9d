/*
 * Tests the USB audio path under Robolectric against StandInDac, which records the requests,
 * claims, alternate settings, rate, volume and played bytes it sees. UsbDriverModule is driven
 * through Rn.call promises, and its events land in Rn.EventContext. UsbOutput is used directly
 * through its session, handler looper and stream calls, and NativeAudioDecoderModule plays WAV
 * files written to the cache directory. Before each test the USB host feature is granted and the
 * module's start-up task is run; afterwards UsbOutput is stopped and its last failure time
 * cleared, since that state outlives the test instance. The last two tests feed raw descriptor
 * bytes straight to the parser.
 */
package com.pridenex

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Looper
import app.audio.AudioSupport
import app.audio.UsbOutput
import app.audio.findConfigurationValues
import app.audio.parseAudioDescriptors
import app.stubs.ShadowDacUsbManager
import app.stubs.StandInDac
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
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
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class UsbDriverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects what the module emits as name and payload pairs, which the permission and playback
     * tests read back.
     */
    private val context = Rn.EventContext()
    private val events = context.events
    /**
     * Built per test instance, so its start-up task is queued before any DAC is attached and
     * usbHost can run it with none present.
     */
    private val module = UsbDriverModule(context)

    @Before
    fun usbHost() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        // The module's start-up task has run (no DAC was attached yet).
        shadowOf(UsbOutput.handler.looper).idle()
        // acquire tries a second time only once the last failure is 3 s old.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
    }

    @After
    fun giveBack() {
        // Releases any session a test left open, so the next test starts with no claimed DAC.
        UsbOutput.stopNow("the test ended")
        // UsbOutput keeps this value across test instances; clearing it lets the next test's first
        // acquire run without waiting out the retry window.
        UsbOutput.lastFailureTime = 0L
    }

    /**
     * Builds descriptor bytes from ints; values above 127 wrap into negative bytes, so 0x80
     * becomes -128.
     */
    private fun d(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun statusWithAndWithoutDac() {
        val none = Rn.call { module.status(it) }.await() as JavaOnlyMap
        assertTrue(none.getBoolean("supported"))
        assertFalse(none.hasKey("device"))
        assertFalse(none.getBoolean("permission"))

        // The boolean given to attach sets whether permission is already granted, as the
        // permission asserts here and in requestPermissionGranted show.
        StandInDac.attach(app, true)
        val status = Rn.call { module.status(it) }.await() as JavaOnlyMap
        assertEquals("Stand-in DAC (1209:5dac)", status.getString("device"))
        assertEquals("Stand-in DAC", status.getString("label"))
        assertTrue(status.getBoolean("permission"))
    }

    @Test
    fun requestPermissionGranted() {
        StandInDac.attach(app, false)
        // The call stays pending until the shadow USB manager is answered.
        val answer = Rn.call { module.requestPermission(it) }
        // answer reports whether a request was waiting; true here, false after the second call,
        // which never asked.
        assertTrue(ShadowDacUsbManager.answer(true))
        assertEquals(true, answer.await())
        // A grant that reaches the pending call resolves it and emits no UsbDriverPermission
        // event.
        assertTrue(events.isEmpty())
        // Once granted, it answers at once without asking.
        assertEquals(true, Rn.call { module.requestPermission(it) }.await())
        assertFalse(ShadowDacUsbManager.answer(true))
    }

    @Test
    fun permissionAnsweredLateIsEmitted() {
        StandInDac.attach(app, false)
        val answer = Rn.call { module.requestPermission(it) }
        // Advancing 61 s lets the pending request time out, which resolves the call with false
        // before any answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        assertEquals(false, answer.await())
        ShadowDacUsbManager.answer(true)
        // The grant that comes after the timeout has no call left to resolve, so once the main
        // looper delivers it, it surfaces as a single UsbDriverPermission event.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)
        assertEquals("UsbDriverPermission", events[0].first)
        assertTrue((events[0].second as JavaOnlyMap).getBoolean("granted"))
    }

    @Test
    fun opensTheDacAndSetsItsRate() {
        val dac = StandInDac.attach(app, true)
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Full media volume, so the volume request sent on opening carries 0 dB, checked below as
        // a DAC volume of 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // refreshStatus answers null on success and an error message otherwise, as
        // refusalsAreReported shows.
        assertNull(UsbOutput.refreshStatus(app))
        // Idling the UsbOutput handler lets the queued open finish before the session is read.
        shadowOf(UsbOutput.handler.looper).idle()
        val session = UsbOutput.session!!
        val config = session.audioConfig
        assertEquals(0x20, config.protocol)
        assertTrue(session.highSpeed)
        // Each pair is an alternate setting with its bit resolution: alternate 1 carries 24 bits
        // and alternate 2 carries 16.
        assertEquals(listOf(1 to 24, 2 to 16), config.altSettings.map { it.alternate to it.bitResolution })
        assertEquals(listOf(0x29), config.clockSources.map { it.id })
        assertEquals(listOf(0, 1), dac.claimed)
        // The rates come from the clock's GET_RANGE, and the volume range from the feature unit's.
        val alt24 = config.altSettings[0]
        assertEquals(StandInDac.RATES.toList(), UsbOutput.ratesByAlt[alt24]!!.exactFrequencies.toList())
        val volume = UsbOutput.volumeControl!!
        // Volume values are in 1/256 dB: min -25600 is -100 dB, max 0 is 0 dB and res 128 is a 0.5
        // dB step.
        assertEquals(listOf(-25600, 0, 128), listOf(volume.min.toInt(), volume.max.toInt(), volume.res))
        // GET_CONFIGURATION, the clock's range (its size, then all of it; both settings share the
        // clock), the volume's range, then the media volume (full) set on the DAC's control.
        assertEquals(listOf("80 08 0000 0000", "A1 02 0100 2900", "A1 02 0100 2900", "A1 02 0200 0A00", "21 01 0200 0A00"),
            dac.requests)
        assertEquals(0, dac.volume.toInt())

        // The best PCM setting for 96 kHz stereo, then the stream: setting 0, the clock set, then setting 1.
        val format = UsbOutput.pcmFormat(app, 96000, 2)!!
        // For 96 kHz stereo, the 24-bit alternate 1 is chosen over the 16-bit alternate 2.
        assertEquals(1, format.alt.alternate)
        // A non-null stream means the stream opened; the rate, the alternate setting and the clock
        // request are then checked on the DAC.
        assertTrue(UsbOutput.openStream(format, "test") != null)
        assertEquals(96000, dac.rate)
        assertEquals(1, dac.altSettings[1])
        assertTrue("21 01 0100 2900" in dac.requests)

        // Stopping must return interface 1 to alternate 0, release both claimed interfaces and
        // close the connection.
        UsbOutput.stopNow("done")
        assertEquals(0, dac.altSettings[1])
        assertTrue(dac.claimed.isEmpty())
        assertFalse(dac.open)
    }

    @Test
    fun testTonePlaysThroughTheDriver() {
        val dac = StandInDac.attach(app, true)
        // runTest resolves once the tone is done, with frame counts, a completion flag and, on
        // failure, an error.
        val result = Rn.call { module.runTest(it) }.await() as JavaOnlyMap
        // 96000 frames is two seconds at the 48 kHz rate checked below.
        assertEquals(96000, result.getInt("total"))
        assertEquals(96000, result.getInt("played"))
        assertTrue(result.getBoolean("completed"))
        assertFalse(result.hasKey("error"))
        // 48 kHz in 4-byte slots, the tone's peak at a tenth of full scale.
        assertEquals(48000, dac.rate)
        // played holds 32-bit little-endian slots; the largest one divided by 2^31 gives the peak
        // as a fraction of full scale.
        val samples = java.nio.ByteBuffer.wrap(dac.played.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        val peak = (0 until samples.limit()).maxOf { samples.get(it) }
        assertEquals(0.1, peak / 2147483648.0, 0.001)
        // The tone reached the DAC whole: every sounding sample of its 96,000 frames, in order (an
        // under-run only adds silence between them).
        val tone = (0 until 96000).map { ((0.1 * sin(2 * PI * 1000.0 * it / 48000)).toFloat() * 2147483648.0).toInt() }
        // Every second slot is compared, one per frame, and zeros are dropped on both sides so
        // neither silence added by an under-run nor the sine's zero crossings break the match.
        assertEquals(tone.filter { it != 0 }, (0 until samples.limit() step 2).map { samples.get(it) }.filter { it != 0 })
        // The test run leaves the connection closed when it ends.
        assertFalse(dac.open)
    }

    private fun wav(rate: Int, samples: ShortArray, name: String): String {
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte canonical WAV header: RIFF size 36 plus the data, a 16-byte fmt chunk for PCM,
        // two channels, a byte rate of rate*4 and 4-byte frames of 16-bit samples, so 48000 Hz
        // gives 192000 bytes a second.
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(2).putInt(rate).putInt(rate * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        // Written to the cache directory; the player is given the path.
        return File(app.cacheDir, name).apply { writeBytes(b.array()) }.path
    }

    @Test
    fun playbackGoesToTheDacInItsLayoutAndFollowsTheVolume() {
        val dac = StandInDac.attach(app, true)
        val player = NativeAudioDecoderModule(context)
        // 9600 interleaved samples make 4800 stereo frames, 0.1 s at 48 kHz, stepping by 811
        // modulo 30000 so the values run from -14000 to 14999.
        val samples = ShortArray(9600) { (1000 + (it * 811) % 30000 - 15000).toShort() }
        assertEquals(true, Rn.call { player.play(wav(48000, samples, "t.wav"), false, "", it) }.ok())
        context.awaitState("ended")
        assertEquals(listOf("playing", "ended"), context.states())
        // 16-bit stereo at 48 kHz in the DAC's 24-bit setting: each sample in the top of a 4-byte slot.
        assertEquals(48000, dac.rate)
        // Expected slots: each 16-bit sample shifted up 16 bits, so 1000 becomes 0x03E80000,
        // searched for as one unbroken run within everything played.
        val slots = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putInt(it.toInt() shl 16) } }
        assertTrue(Collections.indexOfSubList(dac.played.toByteArray().toList(), slots.array().toList()) >= 0)

        // Half the media volume: the DAC's own control follows (50 dB a decade, in its 0.5 dB steps).
        val audio = app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        // The test sends the volume-change broadcast itself and idles the main looper to deliver
        // it before dac.volume is read.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC))
        shadowOf(Looper.getMainLooper()).idle()
        val db = log10((max / 2).toDouble() / max) * 50
        // Rounded to 1/256 dB, then down to a 128-unit step counted from the -25600 minimum; with
        // a maximum of 16, -15.05 dB gives -3853, then 21747 / 128 = 169, and 169 * 128 - 25600 =
        // -3968, which is -15.5 dB.
        assertEquals(-25600 + ((db * 256).roundToInt() + 25600) / 128 * 128, dac.volume.toInt())
        player.invalidate()
    }

    @Test
    fun anUnpluggedDacEndsPlaybackWithAnErrorOnce() {
        val dac = StandInDac.attach(app, true)
        val player = NativeAudioDecoderModule(context)
        // 480000 stereo samples at 48 kHz last five seconds, so playback is still running when the
        // DAC goes.
        assertEquals(true, Rn.call { player.play(wav(48000, ShortArray(480000) { 3000 }, "long.wav"), false, "", it) }.ok())
        context.awaitState("playing")
        // Lets some audio reach the DAC before it is pulled.
        Thread.sleep(200)
        // The unplug is staged three ways: the shadow UsbManager forgets the device, StandInDac
        // has no current device, and the detach broadcast names it.
        app.getSystemService(UsbManager::class.java).let { shadowOf(it).removeUsbDevice(dac.device) }
        StandInDac.current = null
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dac.device))
        shadowOf(Looper.getMainLooper()).idle()
        context.awaitState("error")
        // Waits after the error so that a second error state, if one were emitted, would show up
        // in the list checked next.
        Thread.sleep(300)
        assertEquals(listOf("playing", "error"), context.states())
        assertEquals("the DAC was unplugged", (context.events.last().second as ReadableMap).getString("message"))
        assertFalse(player.isPlaying)
        // The unplug also clears the UsbOutput session.
        assertNull(UsbOutput.session)
        player.invalidate()
    }

    @Test
    fun refusalsAreReported() {
        val dac = StandInDac.attach(app, true)
        // With claims refused, refreshStatus fails on the first interface and reports why.
        dac.refuseClaims = true
        assertEquals("interface 0 could not be claimed (is another app using the DAC?)", UsbOutput.refreshStatus(app))
        // Tried once more, and the connection closed each time.
        assertEquals(2, dac.opens)
        assertFalse(dac.open)

        dac.refuseClaims = false
        dac.refuseRates = true
        // Moves past the 3 s retry window left by the failed attempt so the next refresh tries
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertNull(UsbOutput.refreshStatus(app))
        val alt = UsbOutput.session!!.audioConfig.altSettings[0]
        // Clock 0x29 appears as 41 in the message; with rates refused, setSampleRate returns this
        // error text.
        assertEquals("clock 41 refused 96000 Hz (error -1)", UsbOutput.session!!.controller.setSampleRate(alt, 96000, false))
        // The refused request leaves the DAC at 48 kHz.
        assertEquals(48000, dac.rate)
    }

    @Test
    fun startupGivesTheDacBack() {
        val dac = StandInDac.attach(app, true)
        // Constructing a second module queues its start-up task with a DAC present; idling the
        // handler runs it.
        UsbDriverModule(context)
        shadowOf(UsbOutput.handler.looper).idle()
        // The start-up task leaves interfaces 0 and 1 in the DAC's attached list, closes the
        // connection and keeps no session.
        assertEquals(listOf(0, 1), dac.attached)
        assertFalse(dac.open)
        assertNull(UsbOutput.session)
    }

    @Test
    fun parsesUac1() {
        val raw = d(
            18, 1, 0x10, 0x01, 0, 0, 0, 64, 0x34, 0x12, 0x78, 0x56, 0x00, 0x02, 1, 2, 0, 1,
            9, 2, 0, 0, 3, 1, 0, 0x80, 50,
            9, 4, 0, 0, 0, 1, 1, 0, 0,
            10, 0x24, 1, 0x00, 0x01, 41, 0, 2, 1, 2,
            12, 0x24, 2, 1, 0x01, 0x01, 0, 2, 3, 0, 0, 0,
            10, 0x24, 6, 5, 1, 1, 0x03, 0, 0, 0,
            9, 0x24, 3, 3, 0x01, 0x03, 0, 5, 0,
            9, 4, 1, 0, 0, 1, 2, 0, 0,
            9, 4, 1, 1, 1, 1, 2, 0, 0,
            7, 0x24, 1, 1, 1, 1, 0,
            14, 0x24, 2, 1, 2, 2, 16, 2, 0x44, 0xAC, 0, 0x80, 0xBB, 0,
            9, 5, 0x01, 0x09, 200, 0, 1, 0, 0,
            7, 0x25, 1, 0x01, 0, 0, 0,
            // A capture interface: its data endpoint is IN, so it is no playback setting.
            9, 4, 2, 0, 0, 1, 2, 0, 0,
            9, 4, 2, 1, 1, 1, 2, 0, 0,
            7, 0x24, 1, 3, 1, 1, 0,
            11, 0x24, 2, 1, 1, 2, 16, 1, 0x80, 0xBB, 0,
            9, 5, 0x82, 0x05, 100, 0, 1, 0, 0,
        )
        // The second argument selects a configuration value; 0 picks the first one, as
        // parsesUac2WithSeveralConfigurations also shows.
        val config = parseAudioDescriptors(raw, 0)!!
        assertEquals(listOf(0x1234, 0x5678, 0x0200, 1, 0, 0), listOf(config.vendorId, config.productId, config.deviceVersion,
            config.configurationValue, config.controlInterface, config.protocol))
        assertEquals("USB Audio Class 1", config.protocolName())
        // single() also proves that the capture interface added no setting.
        val alt = config.altSettings.single()
        assertEquals(listOf(1, 1, 1, 2, 2, 16, 0x01, 200, 0x01, 0), listOf(alt.interfaceNumber, alt.alternate, alt.formatType,
            alt.channels, alt.subslotSize, alt.bitResolution, alt.endpoint, alt.maxPacketBytes, alt.controlFlags, alt.feedbackEndpoint))
        assertEquals(1L, alt.formats)
        assertEquals(listOf(44100, 48000), alt.rates.toList())
        assertEquals(mapOf(1 to 2), config.syncTypes)
        val unit = config.featureUnitsFor(1).single()
        assertEquals(5, unit.id)
        assertTrue(unit.hasControl(0, 8))
        assertFalse(unit.hasControl(1, 8))
        // These sit either side of the 200-byte limit if one packet goes out each millisecond: 48
        // kHz needs 48 frames of 4 bytes, 192 bytes, while 96 kHz needs 384.
        assertTrue(AudioSupport.fitsBandwidth(alt, 48000, false))
        assertFalse(AudioSupport.fitsBandwidth(alt, 96000, false))
    }

    @Test
    fun parsesUac2WithSeveralConfigurations() {
        val raw = d(
            18, 1, 0x00, 0x02, 0xEF, 2, 1, 64, 0x09, 0x12, 0xAC, 0x5D, 0x00, 0x01, 1, 2, 0, 2,
            // Configuration 1: a USB Audio Class 3 control interface only.
            9, 2, 18, 0, 1, 1, 0, 0x80, 50,
            9, 4, 0, 0, 0, 1, 1, 0x30, 0,
            // Configuration 2: UAC2, a clock selector in front of two clocks.
            9, 2, 0, 0, 2, 2, 0, 0x80, 50,
            9, 4, 0, 0, 0, 1, 1, 0x20, 0,
            8, 0x24, 0x0A, 0x29, 0x03, 0x07, 0, 0,
            8, 0x24, 0x0A, 0x2A, 0x01, 0x01, 0, 0,
            8, 0x24, 0x0B, 0x28, 2, 0x29, 0x2A, 0,
            17, 0x24, 2, 2, 0x01, 0x01, 0, 0x28, 2, 3, 0, 0, 0, 0, 0, 0, 0,
            9, 4, 1, 1, 2, 1, 2, 0x20, 0,
            16, 0x24, 1, 2, 0, 1, 1, 0, 0, 0, 2, 3, 0, 0, 0, 0,
            6, 0x24, 2, 1, 3, 24,
            7, 5, 0x01, 0x05, 0x00, 0x0A, 1,
            8, 0x25, 1, 0x80, 0, 0, 0, 0,
            7, 5, 0x81, 0x11, 4, 0, 4,
        )
        assertEquals(listOf(1, 2), findConfigurationValues(raw))
        assertEquals(0x30, parseAudioDescriptors(raw, 0)!!.protocol)
        // A configuration value that is not present gives null rather than a fallback.
        assertNull(parseAudioDescriptors(raw, 3))
        val config = parseAudioDescriptors(raw, 2)!!
        assertEquals(0x20, config.protocol)
        assertEquals(listOf(0x29 to 0x07, 0x2A to 0x01), config.clockSources.map { it.id to it.attributes })
        assertEquals(listOf(0x29, 0x2A), config.selectorUnits.single { it.id == 0x28 }.sources)
        // The input terminal reports two channels clocked from selector 0x28, not from either
        // clock directly.
        assertEquals(listOf(2 to 0x28), config.inputTerminals.map { it.channels to it.clockSource })
        val alt = config.altSettings.single()
        assertEquals(listOf(2, 3, 24, 1, 512, 2, 0x80, 0x81, 4), listOf(alt.channels, alt.subslotSize, alt.bitResolution,
            alt.interval, alt.maxPacketSize, alt.packetsPerMicroframe, alt.controlFlags, alt.feedbackEndpoint, alt.feedbackInterval))
        assertEquals(mapOf(1 to 1), config.syncTypes)
    }
}
