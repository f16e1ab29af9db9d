/*
 * Tests the visualizer path from player PCM to drawn bars. PCM handed to a TappedAudioSink, or
 * straight to VisualizerHub.tap, feeds VisualizerHub.spectrum, whose levels the tests read into
 * 16-slot arrays. VisualizerViewManager builds a BarVisualizerView whose rendered pixels are
 * checked before and after its props change. The registry tap and the spectrum state are shared,
 * so each test clears both afterwards.
 */
package com.pridenex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import app.audio.BarVisualizerView
import app.audio.VisualizerHub
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.norrivo.kotlinaudio.players.components.PcmTapRegistry
import com.norrivo.kotlinaudio.players.components.TappedAudioSink
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VisualizerTest {
    @After
    fun clear() {
        PcmTapRegistry.setTap(null)
        VisualizerHub.spectrum.resetState()
    }

    /** [frames] of a 1 kHz sine at half scale, 44.1 kHz. */
    private fun sine(frames: Int) = DoubleArray(frames) { 0.5 * sin(2 * PI * 1000 * it / 44100) }

    /**
     * Measures and lays out the view at exactly 320 by 100, then draws it over a black background
     * so unlit pixels read as Color.BLACK.
     */
    private fun draw(view: View, name: String): Bitmap {
        val bmp = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 320, 100)
        Canvas(bmp).drawColor(Color.BLACK)
        view.draw(Canvas(bmp))
        return bmp
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sinkPcmReachesTheBarsAndThePropsChangeThem() {
        // What the app's start does.
        PcmTapRegistry.setTap(VisualizerHub.tap)
        // The player's sink, wrapped as the player library wraps it; the inner sink takes every byte.
        val inner = Proxy.newProxyInstance(AudioSink::class.java.classLoader, arrayOf(AudioSink::class.java)) { _, m, args ->
            when (m.returnType) {
                // handleBuffer reports success and moves the position to the limit, so the wrapper
                // sees every byte consumed; other boolean methods answer false, long and int
                // methods answer 0, and the rest answer null.
                java.lang.Boolean.TYPE -> (m.name == "handleBuffer").also { if (it) (args[0] as ByteBuffer).run { position(limit()) } }
                java.lang.Long.TYPE -> 0L
                Integer.TYPE -> 0
                else -> null
            }
        } as AudioSink
        val sink = TappedAudioSink(inner)
        sink.configure(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_16BIT)
            .setSampleRate(44100).setChannelCount(1).build(), 0, null)
        sink.play()
        // 8192 bytes hold 4096 mono 16-bit samples, the sine scaled by 32767 so its peaks sit at
        // ±16383.
        val pcm = ByteBuffer.allocateDirect(8192).order(ByteOrder.nativeOrder())
        sine(4096).forEach { pcm.putShort((it * 32767).toInt().toShort()) }
        // Flipping makes handleBuffer read from 0 up to the written length.
        pcm.flip()
        assertTrue(sink.handleBuffer(pcm, 0, 1))

        val rn = Rn.context()
        val manager = VisualizerViewManager()
        // Colours go in as doubles, the way numbers arrive from JavaScript.
        val props = JavaOnlyMap.of("barCount", 16, "barColor", Color.RED.toDouble(), "peakColor", Color.GREEN.toDouble())
        val view = manager.createView(1, ThemedReactContext(rn, rn), ReactStylesDiffMap(props), null, null) as BarVisualizerView
        var bmp = draw(view, "visualizer16")
        // 16 bars over 40 Hz..16 kHz: 1 kHz falls in bar 8 (x 160..180), at -6 dB, 9/10 of the height.
        assertEquals(Color.RED, bmp.getPixel(170, 20))
        assertEquals(Color.GREEN, bmp.getPixel(170, 11))
        assertEquals(Color.BLACK, bmp.getPixel(170, 5))
        // 8 kHz (bar 14) is silent: black above its peak mark at the bottom.
        assertEquals(Color.BLACK, bmp.getPixel(290, 50))
        // A silent bar still draws its peak mark on the bottom row.
        assertEquals(Color.GREEN, bmp.getPixel(290, 99))

        // A null peakColor resets the colour instead of keeping the earlier green.
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("barCount", 8, "barColor", Color.BLUE.toDouble(), "peakColor", null)))
        bmp = draw(view, "visualizer8")
        // 8 bars: 1 kHz is in bar 4 (x 160..200); an unset peak colour is white.
        assertEquals(Color.BLUE, bmp.getPixel(180, 20))
        assertEquals(Color.WHITE, bmp.getPixel(180, 11))
        // x 150 lies in bar 3 (120..160), which holds no energy.
        assertEquals(Color.BLACK, bmp.getPixel(150, 50))
    }

    @Test
    fun everySampleFormatGivesTheSameLevelsAndPauseOrFlushClearsThem() {
        val tap = VisualizerHub.tap
        val pcm = sine(4096)
        // Configures the tap for 44.1 kHz stereo in the given format code, writes the sine to the
        // left channel and silence to the right, and returns the 16 levels.
        fun levels(format: Int, write: ByteBuffer.(Double) -> Unit): FloatArray {
            tap.onConfigure(44100, 2, format)
            // Room for 4 bytes a sample; flip then limits the read to what the writer put, which
            // is 3 bytes a sample in the 24-bit case.
            val buf = ByteBuffer.allocate(pcm.size * 2 * 4).order(ByteOrder.LITTLE_ENDIAN)
            pcm.forEach { buf.write(it); buf.write(0.0) }
            buf.flip()
            // The sink hands a big-endian duplicate.
            tap.onPcm(buf.duplicate(), format, 0, 0)
            return FloatArray(16).also { VisualizerHub.spectrum.levels(it) }
        }
        // The 16-bit result is the reference that the 24-bit, 32-bit and float (33) runs must
        // match within 0.01.
        val s16 = levels(16) { putShort((it * 32767).toInt().toShort()) }
        // The silent right channel halves the mix: -12 dB, 8/10 of the scale.
        assertEquals(0.8f, s16[8], 0.02f)
        // Packed 24-bit little-endian: three bytes, low byte first.
        assertArrayEquals(s16, levels(24) { val v = (it * 8388607).toInt(); put(v.toByte()); put((v shr 8).toByte()); put((v shr 16).toByte()) }, 0.01f)
        assertArrayEquals(s16, levels(32) { putInt((it * Int.MAX_VALUE).toInt()) }, 0.01f)
        assertArrayEquals(s16, levels(33) { putFloat(it.toFloat()) }, 0.01f)
        assertTrue(VisualizerHub.dirty.not())

        // A play state of true keeps the levels; false marks the hub dirty and zeroes them.
        tap.onPlayState(true, 0)
        assertTrue(FloatArray(16).also { VisualizerHub.spectrum.levels(it) }.any { it > 0f })
        tap.onPlayState(false, 0)
        assertTrue(VisualizerHub.dirty)
        assertArrayEquals(FloatArray(16), FloatArray(16).also { VisualizerHub.spectrum.levels(it) }, 0f)
        // Fresh levels are loaded, then onFlush must zero them too.
        levels(16) { putShort((it * 32767).toInt().toShort()) }
        tap.onFlush()
        assertArrayEquals(FloatArray(16), FloatArray(16).also { VisualizerHub.spectrum.levels(it) }, 0f)
    }
}
