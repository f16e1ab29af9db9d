/*
 * Tests the equalizer and gain path. It covers AudioEqualizerModule's parametric and legacy calls
 * and how they reach EqManager. ExoPlayer built with TappedRenderersFactory must pass decoded PCM
 * through the processor to a PcmTap and send each track to the ReplayGain hook. PcmGainProcessor
 * applies ReplayGain from tags or from the source file, together with the output trim, and
 * SpectrumView draws the props given through EqGraphViewManager. EqManager, ReplayGainHelper,
 * AudioSupport and PcmTapRegistry keep settings in shared static state, so clear() resets the EQ,
 * the ReplayGain mode, the trim and the tap after every test.
 */
package com.pridenex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.audio.AudioSupport
import app.audio.EqManager
import app.audio.ReplayGainHelper
import app.audio.SpectrumView
import app.audio.PcmGainProcessor
import app.audio.TrackGainSample
import org.junit.Assert.assertFalse
import kotlin.math.pow
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.norrivo.kotlinaudio.players.components.PcmProcessor
import com.norrivo.kotlinaudio.players.components.PcmTap
import com.norrivo.kotlinaudio.players.components.TappedRenderersFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import processing.PcmProcessorFactory
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.log10
import com.norrivo.kotlinaudio.players.components.PcmTapRegistry
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.ln

@RunWith(RobolectricTestRunner::class)
class EqualizerTest {
    /**
     * The module is built once for each test instance.
     */
    private val module = AudioEqualizerModule(Rn.context())

    @After
    fun clear() {
        EqManager.updateConfig(false, 0.0, ArrayList())
        ReplayGainHelper.mode = 0
        AudioSupport.outputTrimDb = 0.0
        PcmTapRegistry.setTap(null)
    }

    /**
     * Builds one band map; freq takes any value, so string and non-numeric frequencies can be
     * passed.
     */
    private fun band(type: String, freq: Any, gain: Double, q: Double) = JavaOnlyMap.of("type", type, "freq", freq, "gain", gain, "q", q)

    @Test
    fun parametricEqIsReportedAndMeasured() {
        // The three entries are a valid peaking band, a plain string that is no map, and a low
        // shelf whose frequency is a string.
        val bands = JavaOnlyArray.of(band("peaking", 1000.0, 6.0, 1.0), "not a band", band("lowshelf", "100", 3.0, 0.7))
        assertEquals(true, Rn.call { module.setParametric(true, -2.0, bands, it) }.await())
        val info = Rn.call { module.getInfo(it) }.await() as JavaOnlyMap
        // The string entry is dropped, which leaves two bands.
        assertEquals(2, info.getInt("numberOfBands"))
        assertEquals(true, info.getBoolean("isEnabled"))
        assertEquals(-2.0, info.getDouble("preampDb"), 0.0)
        val second = info.getArray("bands")!!.getMap(1)!!
        // The malformed frequency is kept as NaN, reported as 0, and the processor drops the band.
        assertEquals(0, second.getInt("centerFreq"))
        assertEquals("lowShelf", second.getString("type"))
        // getBandLevel answers a band's gain, and index 5, past the last band, answers 0.0.
        assertEquals(6.0, Rn.call { module.getBandLevel(0, it) }.await())
        assertEquals(0.0, Rn.call { module.getBandLevel(5, it) }.await())
        // initialize answers the session id it was given, along with the enabled flag set by
        // setParametric.
        val legacy = Rn.call { module.initialize(7, it) }.await() as JavaOnlyMap
        assertEquals(7, legacy.getInt("audioSessionId"))
        assertEquals(true, legacy.getBoolean("isEnabled"))
        assertTrue(Rn.call { module.generateSessionId(it) }.await() is Int)

        // At a peaking band's centre its gain adds to the preamp; two decades away only the preamp is left.
        val db = Rn.call { module.selfTest(JavaOnlyArray.of(1000.0, 10.0, "x"), 48000, it) }.await() as JavaOnlyArray
        // At 1000 Hz the 6 dB band plus the -2 dB preamp gives 4 dB; at 10 Hz only the -2 dB
        // remains. The "x" entry answers null.
        assertEquals(4.0, db.getDouble(0), 0.01)
        assertEquals(-2.0, db.getDouble(1), 0.02)
        assertEquals(ReadableType.Null, db.getType(2))
        // A sample rate of 0 rejects with EQ_SELF_TEST.
        assertEquals("EQ_SELF_TEST", Rn.call { module.selfTest(JavaOnlyArray.of(1000.0), 0, it) }.also { it.await() }.rejectCode)
    }

    @Test
    fun legacyCallsAnswerTheirArguments() {
        // The legacy setters echo their arguments. Bass boost and virtualizer answer 0 whatever
        // strength is asked, and usePreset answers null.
        assertEquals(3.5, Rn.call { module.setPreamp(3.5, it) }.await())
        assertEquals(3.5, Rn.call { module.getPreamp(it) }.await())
        assertEquals(false, Rn.call { module.setEnabled(false, it) }.await())
        assertEquals(-1.5, Rn.call { module.setBandLevel(2, -1.5, it) }.await())
        assertEquals(true, Rn.call { module.setBandLevels(JavaOnlyArray(), it) }.await())
        assertEquals(0, Rn.call { module.setBassBoost(500, it) }.await())
        assertEquals(0, Rn.call { module.setVirtualizer(500, it) }.await())
        assertEquals(null, Rn.call { module.usePreset(1, it) }.await())
        assertEquals(true, Rn.call { module.release(it) }.await())
        // The legacy preamp never reaches the EQ.
        assertEquals(0.0, EqManager.currentConfig.preampDb, 0.0)
    }

    /** A mono 16-bit WAV of [samples], with the chunks of [tail] after its data. */
    private fun wav(samples: ShortArray, rate: Int, tail: ByteArray = ByteArray(0)): File {
        // The 44-byte header: the RIFF size is 36 + data + tail, everything after its first 8
        // bytes. The 16-byte fmt holds PCM, 1 channel, the rate, a byte rate of rate × 2, block
        // align 2 and 16 bits.
        val data = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples.size * 2 + tail.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { data.putShort(it) }
        // tail is written after the data chunk, so its chunks follow the samples.
        return File.createTempFile("pcm", ".wav").apply { writeBytes(data.array() + tail) }
    }

    /** An ID3v2 tag that holds [gain] as REPLAYGAIN_TRACK_GAIN. */
    private fun id3(gain: String): ByteArray {
        // The TXXX body is encoding byte 0, the description, a 0 terminator and then the value
        // text.
        val txxx = byteArrayOf(0) + "REPLAYGAIN_TRACK_GAIN".toByteArray() + byteArrayOf(0) + gain.toByteArray()
        // The ID3v2.3 frame header is the id, a 4-byte size and 2 flag bytes.
        val frames = ByteBuffer.allocate(10 + txxx.size).put("TXXX".toByteArray()).putInt(txxx.size).putShort(0).put(txxx).array()
        // The tag header is version 3.0 with no flags, then a syncsafe size of 7 bits a byte. Only
        // the two low bytes are filled, so frames up to 16383 bytes fit.
        return "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (frames.size shr 7).toByte(), (frames.size and 0x7F).toByte()) + frames
    }

    @Test
    fun exoPlayerRunsTheProcessorOnItsPcm() {
        val ctx = RuntimeEnvironment.getApplication()
        // What the app's start does for the player library.
        PcmTapRegistry.setProcessorFactory(PcmProcessorFactory<PcmProcessor>(10))
        val out = ByteArrayOutputStream()
        PcmTapRegistry.setTap(object : PcmTap {
            // onConfigure fails the test unless the tap is configured for 16-bit samples.
            override fun onConfigure(sampleRate: Int, channels: Int, sampleFormat: Int) = assertEquals(16, sampleFormat)
            override fun onPlayState(playing: Boolean, positionUs: Long) {}
            override fun onFlush() {}
            override fun onPcm(view: ByteBuffer, sampleFormat: Int, ptsUs: Long, positionUs: Long) {
                // Every byte the tap receives is copied into out, in order.
                while (view.hasRemaining()) out.write(view.get().toInt())
            }
        })
        // +6.0206 dB of preamp doubles every sample.
        Rn.call { module.setParametric(true, 20 * log10(2.0), JavaOnlyArray(), it) }.await()
        // A sawtooth from -5000 to 4950 in steps of 50; doubled it spans -10000 to 9900, well
        // inside the 16-bit range.
        val samples = ShortArray(4410) { ((it % 200) * 50 - 5000).toShort() }
        val factory = TappedRenderersFactory(ctx)
        val renderers = factory.createRenderers(Handler(Looper.getMainLooper()), object : VideoRendererEventListener {}, object : AudioRendererEventListener {}, {}, {})
        assertEquals("VorbisAudioRenderer", renderers.first { it.trackType == C.TRACK_TYPE_AUDIO }.name)
        val player = ExoPlayer.Builder(ctx, factory).build()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav(samples, 44100))))
        player.prepare()
        player.play()
        val end = System.currentTimeMillis() + 20_000
        // The main looper is idled 10 ms at a time until all 4410 samples (8820 bytes) have
        // reached the tap, or until 20 s have passed.
        while (out.size() < samples.size * 2 && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        player.release()
        val got = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(samples.size, got.limit())
        // Each output sample is exactly twice its input.
        for (i in samples.indices) assertEquals(samples[i] * 2, got.get(i).toInt())
    }

    @Test
    fun exoPlayerPrefetchesEachTracksReplayGainFromItsFile() {
        val ctx = RuntimeEnvironment.getApplication()
        // The player library's part: each track that it opens goes to the hook that the app's start installed.
        val onTrackSource = PcmTapRegistry.onTrackSource!!
        val tracks = listOf("-3.50 dB", "+2.25 dB").map { gain ->
            val tag = id3(gain)
            // A RIFF "id3 " chunk holds the tag, with one pad byte after an odd-length tag.
            val chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("id3 ".toByteArray()).putInt(tag.size).array()
            Uri.fromFile(wav(ShortArray(4410), 44100, chunk + tag + ByteArray(tag.size and 1))).toString()
        }
        val player = ExoPlayer.Builder(ctx, TappedRenderersFactory(ctx)).build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                onTrackSource.invoke(mediaItem!!.localConfiguration!!.uri.toString())
            }
        })
        player.setMediaItems(tracks.map { MediaItem.fromUri(it) })
        player.prepare()
        player.play()
        // Read as stored: the player's clock runs past the entries' five-minute expiry here.
        fun cached(uri: String) = synchronized(ReplayGainHelper.cache) { ReplayGainHelper.cache.get(uri) as TrackGainSample? }
        val end = System.currentTimeMillis() + 20_000
        // The wait ends when the second track's entry appears, or after 20 s.
        while (cached(tracks[1]) == null && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        player.release()
        // Each gain is read from its own file's TXXX value text.
        assertEquals(-3.5, cached(tracks[0])!!.gains!!.trackGain, 1e-9)
        assertEquals(2.25, cached(tracks[1])!!.gains!!.trackGain, 1e-9)
    }

    /**
     * Fills a little-endian buffer, then flips it so the buffer can be read from the start.
     */
    private fun pcm(bytes: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN).apply { fill(); flip() }

    @Test
    fun replayGainFromTagsAndTheTrimOn24BitAndFloat() {
        // "gain without clipping": +8 dB capped by the 0.5 peak's headroom (+6.02 dB), then the -3 dB trim.
        ReplayGainHelper.mode = 2
        ReplayGainHelper.updatedAt++
        AudioSupport.outputTrimDb = -3.0
        // 2 × 10^(-3/20) ≈ 1.416: the capped +6.02 dB, which is ×2 for a 0.5 peak, times the -3 dB
        // trim.
        val factor = 2.0 * 10.0.pow(-3.0 / 20)
        val p = PcmGainProcessor()
        // The gain key is lower case and the peak key upper case. The tagged gain is above the cap
        // either way, so the result follows from the peak.
        p.onTrackTags(mapOf("replaygain_track_gain" to "+8,00 dB", "REPLAYGAIN_TRACK_PEAK" to "0.5", "TITLE" to "x"))
        p.configure(48000, 2, 24)
        assertTrue(p.isActive())
        // These 14 bytes are one stereo 24-bit frame (1,000,000 and -2,000,000), a 6-byte zero
        // frame, and two leftover bytes, 7 and 9.
        val src = pcm(14) { for (v in intArrayOf(1_000_000, -2_000_000)) { put(v.toByte()); put((v shr 8).toByte()); put((v shr 16).toByte()) }; put(ByteArray(6)); put(7); put(9) }
        val dst = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
        p.process(src, dst)
        assertEquals(14, dst.limit())
        // The top byte is shifted without a mask, so the 24-bit value keeps its sign.
        fun s24(i: Int) = (dst.get(i).toInt() and 0xFF) or ((dst.get(i + 1).toInt() and 0xFF) shl 8) or (dst.get(i + 2).toInt() shl 16)
        assertEquals(Math.rint(1_000_000 * factor).toInt(), s24(0))
        assertEquals(Math.rint(-2_000_000 * factor).toInt(), s24(3))
        // The partial frame at the end passes as it is.
        assertEquals(7, dst.get(12).toInt()); assertEquals(9, dst.get(13).toInt())

        // The processor is reconfigured for one channel; a single float 0.25 then comes out scaled
        // by the same factor.
        p.configure(44100, 1, 33)
        p.process(pcm(4) { putFloat(0.25f) }, dst)
        assertEquals((0.25 * factor).toFloat(), dst.getFloat(0), 1e-7f)

        // Preferring integer output switches the stage off.
        PcmTapRegistry.setPreferIntegerOutput(true)
        assertFalse(p.isActive())
        PcmTapRegistry.setPreferIntegerOutput(false)
        ReplayGainHelper.mode = 0
        ReplayGainHelper.updatedAt++
        AudioSupport.outputTrimDb = 0.0
        // With nothing left to apply, one more block ramps the gain back to unity, then the stage is idle.
        assertTrue(p.isActive())
        p.process(pcm(8) { putFloat(0.5f); putFloat(0.5f) }, dst)
        // The first frame gets the midpoint between the old factor and 1: 0.5 × (1 + 1.416) / 2 ≈
        // 0.604. The second frame is already at unity.
        assertEquals((0.5 * (factor + (1 - factor) / 2)).toFloat(), dst.getFloat(0), 1e-7f)
        assertEquals(0.5f, dst.getFloat(4), 0f)
        // The ramp has reached unity, so the stage reports itself inactive.
        assertFalse(p.isActive())
    }

    @Test
    fun replayGainIsReadFromTheSourceFileWithoutTags() {
        // The MP3 file holds only the ID3 tag and 64 zero bytes.
        val mp3 = File.createTempFile("tags", ".mp3").apply { writeBytes(id3("-6.02 dB") + ByteArray(64)) }
        ReplayGainHelper.appContext = RuntimeEnvironment.getApplication()
        ReplayGainHelper.mode = 1
        ReplayGainHelper.updatedAt++
        val p = PcmGainProcessor()
        // The only tag is the source path, so the gain has to be read from the file.
        p.onTrackTags(mapOf(PcmTapRegistry.SOURCE_TAG to mp3.path))
        p.configure(44100, 1, 16)
        val dst = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        p.process(pcm(2) { putShort(10000) }, dst)
        // -6.02 dB is about ×0.5, so 10000 becomes 5000 after rounding.
        assertEquals(Math.rint(10000 * 10.0.pow(-6.02 / 20)).toInt(), dst.getShort(0).toInt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun graphDrawsItsProps() {
        val ctx = Rn.context()
        val manager = EqGraphViewManager()
        // The props include a non-numeric curve value, a node entry that is no map, and a label
        // colour that does not parse.
        val props = JavaOnlyMap.of(
            "curves", JavaOnlyArray.of(JavaOnlyMap.of("values", JavaOnlyArray.of(6.0, 6.0, "x", 6.0), "color", "#FF00FF00", "width", 2.0, "fill", true)),
            "nodes", JavaOnlyArray.of(JavaOnlyMap.of("freq", 1000.0, "gain", -6.0, "color", "#FFFF0000", "selected", true, "label", "1"), "bad"),
            "minFreq", 10.0, "maxFreq", 10000.0, "minDb", -12.0, "maxDb", 12.0, "dbStep", 6.0,
            "gridColor", "#FF0000FF", "zeroColor", "#FFFFFF00", "labelColor", "no colour",
        )
        // createView applies the props map to the new SpectrumView.
        val view = manager.createView(1, ThemedReactContext(ctx, ctx), ReactStylesDiffMap(props), null, null) as SpectrumView
        val w = 400; val h = 240
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(Color.BLACK)
        view.draw(Canvas(bmp))
        // The geometry the view lays out: text size 10 dp at density 1 gives a left margin of 30 and a top of 7.5.
        val left = 30f; val top = 7.5f; val pw = w - left - 7.5f; val ph = h - top - 17.5f
        // Frequency is on a log axis across three decades from 10 Hz, so 1000 Hz sits at 2/3 of
        // the width.
        fun x(f: Double) = left + (ln(f / 10.0) / ln(1000.0)).toFloat() * pw
        // The dB axis runs from +12 at the top to -12 at the bottom, so -6 dB lies three quarters
        // of the way down.
        fun y(db: Double) = top + ((12.0 - db) / 24.0).toFloat() * ph
        // The selected node's red dot sits at 1000 Hz, -6 dB.
        assertEquals(Color.RED, bmp.getPixel(x(1000.0).toInt(), y(-6.0).toInt()))
        // The green curve is at 6 dB a sixth of the way across, before the break.
        assertEquals(Color.GREEN, bmp.getPixel((left + pw / 6).toInt(), y(6.0).toInt()))
        // The 1-pixel 0 dB line falls between two rows, so each shows it at half strength.
        val zero = bmp.getPixel((left + pw * 0.95f).toInt(), y(0.0).toInt())
        assertTrue(Color.red(zero) >= 0x7F && Color.green(zero) == Color.red(zero) && Color.blue(zero) == 0)
        // With dbStep 6 the horizontal lines fall at multiples of 6 dB, so this pixel at -9 dB
        // lies on the blue 100 Hz vertical line alone.
        val grid = bmp.getPixel(x(100.0).toInt(), y(-9.0).toInt())
        assertTrue(Color.blue(grid) >= 0x7F && Color.red(grid) == 0 && Color.green(grid) == 0)
        // The 'x' value breaks the curve: its fill stops there, and the lone last value draws nothing.
        assertEquals(Color.BLACK, bmp.getPixel((left + pw * 0.55f).toInt(), y(3.0).toInt()))
        // Before the break, the fill is green at alpha 0x3F over black, which gives 0xFF003F00.
        assertEquals(0xFF003F00.toInt(), bmp.getPixel((left + pw * 0.2f).toInt(), y(3.0).toInt()))
    }
}
