/*
 * Exercises the audio analysis module end to end on files the tests write themselves: 16-bit PCM
 * WAV files built in memory, and a track fed through Robolectric's extractor and codec shadows.
 * Each test calls analyze through the promise helper. It checks the resolved map's peak, true
 * peak, clipped-sample count, loudness, duration and spectrogram images against values computed
 * from the same samples. Native graphics mode lets the spectrogram PNGs be decoded and read pixel
 * by pixel.
 */
package com.pridenex

import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioAnalysisModuleTest {
    private val module = AudioAnalysisModule(Rn.context())

    /**
     * Writes a 44-byte PCM WAV header, then little-endian samples; for 3 s of mono at 48 kHz the
     * data chunk is 288000 bytes and the RIFF size 288036.
     */
    private fun wav(rate: Int, channels: Int, samples: ShortArray): String {
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        return File.createTempFile("analysis", ".wav").apply { writeBytes(b.array()) }.path
    }

    /**
     * Expects the promise to resolve and casts its value to a map; the timeout is passed through
     * in milliseconds.
     */
    private fun analyze(path: String, timeoutMs: Double = 60_000.0) =
        Rn.call { module.analyze(path, "test", timeoutMs, it) }.ok() as ReadableMap

    /**
     * A 997 Hz tone scaled to amplitude × 32767 and clamped to the 16-bit range, so amplitudes
     * above 1 flatten into full-scale runs.
     */
    private fun sine(n: Int, rate: Int, amplitude: Double) =
        ShortArray(n) { (amplitude * 32767 * sin(2 * PI * 997 * it / rate)).roundToInt().coerceIn(-32768, 32767).toShort() }

    @Test
    fun sineIsMeasuredAndDrawn() {
        val samples = sine(48000 * 3, 48000, 0.5)
        val result = analyze(wav(48000, 1, samples))
        assertEquals(samples.maxOf { abs(it / 32768.0) }, result.getDouble("peak"), 1e-6)
        // True peak is measured between samples as well; for this half-scale sine it must sit at
        // 0.5 within 0.005.
        assertEquals(0.5, result.getDouble("truePeak"), 0.005)
        assertEquals(0.0, result.getDouble("clippedSamples"), 0.0)
        // BS.1770 reads a 997 Hz sine of amplitude A in one channel as 20 log10(A) - 3.01 LUFS.
        assertEquals(20 * log10(0.5) - 3.01, result.getDouble("loudness"), 0.1)
        // Only the first spectrogram path is decoded; the image is expected to be 900 by 360
        // pixels.
        val image = BitmapFactory.decodeFile(result.getArray("spectrograms")!!.getString(0))
        assertEquals(900, image.width)
        assertEquals(360, image.height)
    }

    @Test
    fun clippedSamplesAreCounted() {
        // Stereo: a second of silence, then a tenth of a second of a sine driven to twice full scale.
        val samples = ShortArray(2 * 48000) + sine(2 * 4800, 48000, 2.0)
        val result = analyze(wav(48000, 2, samples))
        // Only full-scale values pass this threshold (32767/32768 ≈ 0.99997, while 32766/32768 ≈
        // 0.99994), so the count matches the overdriven tone's clamped samples.
        assertEquals(samples.count { abs(it / 32768f) >= 0.99996f }.toDouble(), result.getDouble("clippedSamples"), 0.0)
        // -32768 / 32768 is exactly 1.0, so the peak needs no tolerance.
        assertEquals(1.0, result.getDouble("peak"), 0.0)
        // This stereo file is expected to yield three spectrogram images.
        assertEquals(3, result.getArray("spectrograms")!!.size())
    }

    @Test
    fun spectrogramHasAColumnForEachPixel() {
        // A sweep from 100 Hz to 3.9 kHz over 250 s at 8 kHz: the loudest row climbs across the image.
        val rate = 8000
        val n = 2_000_000
        // Instantaneous frequency is 100 + 3800·t/250 Hz, reaching 3900 Hz at t = 250 s (2,000,000
        // samples at 8 kHz).
        val samples = ShortArray(n) { i ->
            val t = i.toDouble() / rate
            (16000 * sin(2 * PI * (100 * t + 3800 * t * t / (2.0 * n / rate)))).toInt().toShort()
        }
        val image = BitmapFactory.decodeFile(analyze(wav(rate, 1, samples)).getArray("spectrograms")!!.getString(0))
        // For each of the 900 columns, the row with the greatest summed RGB marks where the sweep
        // is loudest.
        val loudestRows = (0 until 900).map { x ->
            (0 until 360).maxBy { y -> image.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) } }
        }
        // One STFT column per pixel; columns stretched over several pixels would give far fewer rows.
        assertTrue("${loudestRows.distinct().size} rows", loudestRows.distinct().size > 300)
    }

    @Test
    fun otherFormatsAreMeasuredThroughAndroidsCodec() {
        // The device's codec: Robolectric's, running a decoder that turns each byte into a 16-bit sample.
        ShadowMediaCodec.addDecoder("audio/x-test", ShadowMediaCodec.CodecConfig(1000, 2000) { input, output ->
            while (input.hasRemaining()) output.putShort(((input.get().toInt() and 0xFF) - 128 shl 8).toShort())
        })
        // 16000 bytes decode to 16000 samples; as stereo at 8 kHz that is 8000 frames, the one
        // second checked below.
        val data = ByteArray(16000) { (128 + 100 * sin(it / 3.0)).toInt().toByte() }
        // The file holds only 16 zero bytes; the extractor shadow supplies the track, keyed by
        // this path.
        val file = File.createTempFile("analysis", ".ogg").apply { writeBytes(ByteArray(16)) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat("audio/x-test", 8000, 2), data)
        val result = analyze(file.path)
        // Each decoded sample is (byte − 128) · 256, so the peak is the largest |byte − 128|
        // divided by 128, about 100/128.
        assertEquals(data.maxOf { abs((it.toInt() and 0xFF) - 128) } / 128.0, result.getDouble("peak"), 1e-6)
        assertEquals(1.0, result.getDouble("seconds"), 0.0)
    }

    @Test
    fun missingFileIsRejectedAndTimeoutResolvesWhatWasMeasured() {
        // A missing file rejects the promise with code AudioAnalysis instead of resolving.
        val missing = Rn.call { module.analyze("/no/such/track.wav", "missing", 60_000.0, it) }
        missing.await()
        assertEquals("AudioAnalysis", missing.rejectCode)
        // A zero timeout still resolves, with timedOut set and no seconds measured.
        val result = analyze(wav(48000, 1, sine(48000, 48000, 0.5)), 0.0)
        assertTrue(result.getBoolean("timedOut"))
        assertEquals(0.0, result.getDouble("seconds"), 0.0)
    }
}
