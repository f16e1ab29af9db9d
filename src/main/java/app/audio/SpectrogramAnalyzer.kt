package app.audio

import android.graphics.Bitmap
import android.graphics.Color
import dsp.KWeighting
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin

/**
 * Single-pass analyzer fed with interleaved float samples. Per channel it gathers the sample peak,
 * energy and clip count, an oversampled true-peak estimate and filtered block energies; it also
 * builds spectrogram columns from a Hann-windowed STFT, rendered by [saveImage].
 */
internal class SpectrogramAnalyzer(
    val sampleRate: Int,
    val channels: Int,
    durationUs: Long,
) {
    /**
     * Level in dB of a full-scale sine's peak bin after the Hann window, whose amplitude is
     * fftSize/4. For 2048 this is 20·log10(512) ≈ 54.2 dB, so 0 dB in the spectrogram marks a
     * full-scale tone.
     */
    val referenceDb: Double

    /** Per-channel absolute sample peak. */
    val channelPeaks = FloatArray(channels)
    /** Per-channel sample energy (Σ x²). */
    val channelEnergy = DoubleArray(channels)
    /** Per-channel count of samples at/above the clip threshold. */
    val clipCounts = LongArray(channels)

    /**
     * Four phases of 12 taps each. Every phase is scaled to sum to 1, so each interpolated phase
     * keeps unit DC gain.
     */
    val polyphaseCoeffs: Array<FloatArray>
    val channelFilters: Array<FilterState>

    // Per-channel two-stage filter applied before the block energies.
    val channelDetectors: Array<KWeighting>

    // Per-channel filtered energy, averaged over blocks of blockSize samples.
    val blockSize: Int
    val blockEnergy: DoubleArray
    val blocks = ArrayList<DoubleArray>()

    // STFT for the spectrogram: power-of-two Hann-windowed frames, transformed with a radix-2 FFT.
    val fftSize: Int
    /**
     * Holds the FFT tables: size is the length, cosTable and sinTable are the cos and -sin twiddles,
     * and bitReversed holds the bit-reversed indices.
     */
    val fft: FftPlan
    val hannWindow: FloatArray
    val hopInterval: Long // samples between the starts of two STFT frames
    var nextFrameAt = 0L
    var rowIndex = -1
    // Interleaved samples of the frame currently being collected.
    val frameBuffer: FloatArray
    val re: FloatArray
    val im: FloatArray
    val power: FloatArray
    val rows: Array<ArrayList<FloatArray>>

    // Per-bin STFT power of the channel average, summed over all frames.
    val accumulatedPower: DoubleArray
    var frameCount = 0

    var totalSamples = 0L
    var blockFill = 0

    init {
        // Blackman-windowed sinc, split into normalized polyphase legs for 4× oversampling.
        val mid = (PROTOTYPE_LENGTH - 1) / 2.0
        val prototype = DoubleArray(PROTOTYPE_LENGTH)
        for (i in 0 until PROTOTYPE_LENGTH) {
            val offset = i - mid
            val sinc = if (abs(offset / POLYPHASE_FACTOR) < 1e-9) 1.0
                      else sin(offset / POLYPHASE_FACTOR * PI) / (offset / POLYPHASE_FACTOR * PI)
            val blackman = 0.42 - 0.5 * cos(2 * PI * i / (PROTOTYPE_LENGTH - 1)) +
                      0.08 * cos(4 * PI * i / (PROTOTYPE_LENGTH - 1))
            prototype[i] = blackman * sinc
        }
        // Phase p takes taps p, p+4, …, p+44 of the 48-tap prototype.
        polyphaseCoeffs = Array(POLYPHASE_FACTOR) { p ->
            var sum = 0.0
            for (k in 0 until POLYPHASE_TAPS) sum += prototype[k * POLYPHASE_FACTOR + p]
            FloatArray(POLYPHASE_TAPS) { k -> (prototype[k * POLYPHASE_FACTOR + p] / sum).toFloat() }
        }
        channelFilters = Array(channels) { FilterState(polyphaseCoeffs) }
        channelDetectors = Array(channels) { KWeighting(sampleRate) }

        // Each block holds at least one sample. For example, sample rate 44 100 gives 4 410-sample
        // blocks, about TARGET_COLUMNS of them.
        blockSize = maxOf(1, sampleRate / TARGET_COLUMNS)
        blockEnergy = DoubleArray(channels)

        // FFT size: 2048, 4096 or 8192 depending on the sample rate.
        fftSize = when {
            sampleRate <= 50_000 -> 2048
            sampleRate <= 100_000 -> 4096
            else -> 8192
        }
        fft = FftPlan().apply {
            size = fftSize
            // Twiddle factors and the bit-reversal permutation of the radix-2 FFT.
            cosTable = FloatArray(size / 2) { i -> cos(2 * PI * i / size).toFloat() }
            sinTable = FloatArray(size / 2) { i -> -sin(2 * PI * i / size).toFloat() }
            var bits = 0
            // size is a power of two, so bits ends as log2(size); 2048 gives 11.
            while (1 shl bits < size) bits++
            bitReversed = IntArray(size) { i ->
                var rest = i
                var reversed = 0
                repeat(bits) {
                    reversed = (reversed shl 1) or (rest and 1)
                    rest = rest shr 1
                }
                reversed
            }
        }
        hannWindow = FloatArray(fftSize) { i ->
            (0.5 - 0.5 * cos(2 * PI * i / fftSize)).toDouble().toFloat()
        }
        // About 900 frames over the duration, never closer together than one FFT frame.
        hopInterval = maxOf(fftSize.toLong(), if (durationUs > 0) durationUs * sampleRate / 1_000_000 / 900 else sampleRate.toLong() / 4)
        frameBuffer = FloatArray(fftSize * channels)
        re = FloatArray(fftSize)
        im = FloatArray(fftSize)
        power = FloatArray(fftSize / 2 + 1)
        // Only the first two channels get their own banks; any further channels feed only the
        // average in bank 0.
        rows = Array(if (channels >= 2) minOf(2, channels) + 1 else 1) { ArrayList() } // 0 = mono; k≥1 = channel k-1
        accumulatedPower = DoubleArray(fftSize / 2 + 1)

        referenceDb = log10(fftSize / 4.0) * 20.0
    }

    /** Feeds [count] interleaved frames of float samples. */
    fun process(samples: FloatArray, count: Int) {
        var s = 0
        var ci = 0
        while (ci < count) {
            // rowIndex -1 means no frame is being collected. A frame starts at the first sample
            // frame at or past nextFrameAt and captures fftSize consecutive sample frames.
            val inFrame = rowIndex >= 0
            if (!inFrame && totalSamples >= nextFrameAt) { rowIndex = 0 }
            val active = rowIndex >= 0
            var ch = 0
            while (ch < channels) {
                val raw = samples[s + ch]
                val av = abs(raw)
                // Sample peak, energy and clip count.
                if (av > channelPeaks[ch]) channelPeaks[ch] = av
                channelEnergy[ch] += (raw * raw).toDouble()
                if (av >= CLIP_LEVEL) clipCounts[ch]++

                // Both filter stages, then sum x², averaged over each block.
                val det = channelDetectors[ch]
                val low = det.second.process(det.first.process(raw.toDouble()))
                blockEnergy[ch] += low * low

                // 4× polyphase oversampling for the true peak, evaluated only while a sample above half
                // the current peak is among the last POLYPHASE_TAPS samples (16-sample ring buffer).
                val filter = channelFilters[ch]
                val largest = channelPeaks[ch]
                val ring = filter.buffer
                val slot = filter.write
                ring[slot] = raw
                // The mask wraps the index within the 16-slot ring. 16 is a power of two and at
                // least POLYPHASE_TAPS, so the last 12 samples are always present.
                filter.write = (slot + 1) and 0xf
                // A loud sample keeps oversampling on for the next POLYPHASE_TAPS samples, the
                // span in which it is still among the filter's inputs.
                if (abs(raw) > largest * 0.5f) filter.spike = POLYPHASE_TAPS
                else if (filter.spike > 0) filter.spike--
                if (filter.spike > 0) {
                    for (p in 0 until POLYPHASE_FACTOR) {
                        var value = 0f
                        val coeffs = filter.coeffs[p]
                        // This is the newest sample; tap k multiplies the sample k steps older.
                        var newest = (filter.write - 1) and 0xf
                        for (k in 0 until POLYPHASE_TAPS) {
                            value += coeffs[k] * ring[(newest - k) and 0xf]
                        }
                        val magnitude = abs(value)
                        if (magnitude > filter.peak) filter.peak = magnitude
                    }
                }
                if (active) frameBuffer[rowIndex * channels + ch] = raw
                ch++
            }
            s += channels; totalSamples++
            if (++blockFill == blockSize) {
                val energies = DoubleArray(channels)
                for (c in 0 until channels) energies[c] = blockEnergy[c] / blockSize
                blocks.add(energies)
                blockEnergy.fill(0.0)
                blockFill = 0
            }
            // The frame is complete after fftSize sample frames, written to rows 0..fftSize-1.
            if (active && ++rowIndex == fftSize) {
                // One spectrogram column per bank: bank 0 = average of all channels, bank k = channel k-1.
                for (w in rows.indices) {
                    val window = hannWindow
                    val re = re
                    if (w == 0) {
                        for (j in 0 until fftSize) {
                            val base = j * channels
                            var avg = 0f
                            for (c in 0 until channels) avg += frameBuffer[base + c]
                            re[j] = avg / channels * window[j]
                        }
                    } else {
                        val c = w - 1
                        for (j in 0 until fftSize) {
                            re[j] = frameBuffer[j * channels + c] * window[j]
                        }
                    }
                    val im = im
                    im.fill(0f)
                    val fft = fft
                    // In-place iterative radix-2 FFT.
                    val n = fft.size
                    val bitReversed = fft.bitReversed
                    for (i in 0 until n) {
                        val j = bitReversed[i]
                        // Each pair is swapped only once; where j == i no swap is needed.
                        if (j > i) {
                            var t = re[i]; re[i] = re[j]; re[j] = t
                            t = im[i]; im[i] = im[j]; im[j] = t
                        }
                    }
                    var len = 2
                    while (len <= n) {
                        val half = len shr 1
                        // A stage of length len uses every (n/len)-th twiddle. For example, n =
                        // 2048 and len = 8 give a stride of 256.
                        val step = n / len
                        var i = 0
                        while (i < n) {
                            var k = 0
                            for (j in i until i + half) {
                                val tr = fft.cosTable[k] * re[j + half] - fft.sinTable[k] * im[j + half]
                                val ti = fft.cosTable[k] * im[j + half] + fft.sinTable[k] * re[j + half]
                                re[j + half] = re[j] - tr; im[j + half] = im[j] - ti
                                re[j] += tr; im[j] += ti
                                k += step
                            }
                            i += len
                        }
                        len = len shl 1
                    }
                    val half = fftSize / 2
                    val pow = power
                    for (i in 0..half) pow[i] = re[i] * re[i] + im[i] * im[i]
                    // Only the channel average feeds accumulatedPower and frameCount.
                    if (w == 0) {
                        for (i in 0..half) accumulatedPower[i] += pow[i]
                        frameCount++
                    }
                    // Max-pool the bins linearly into 360 rows (low frequencies at the bottom), in dB
                    // relative to referenceDb, clamped to [-120, 0].
                    val cols = 360
                    val spColumn = FloatArray(cols) { -120f }
                    val agg = FloatArray(cols)
                    // The DC bin 0 is skipped. Bin k maps to k·360/(half+1), so with half = 1024,
                    // bin 1 lands on the bottom row and bin 1024 on y = 0 at the top. Rows that no
                    // bin reaches stay at -120.
                    for (k in 1..half) {
                        val row = (k.toLong() * cols / (half + 1)).toInt()
                        val y = cols - 1 - row
                        if (pow[k] > agg[y]) agg[y] = pow[k]
                    }
                    for (y in 0 until cols) {
                        if (agg[y] > 0f) {
                            spColumn[y] = (log10(agg[y].toDouble()) * 10.0 - referenceDb).coerceIn(-120.0, 0.0).toFloat()
                        }
                    }
                    rows[w].add(spColumn)
                }
                // hopInterval is at least fftSize, so frames never overlap.
                rowIndex = -1; nextFrameAt += hopInterval
            }
            ci++
        }
    }

    /** Renders spectrogram bank [bank] as a 900×360 PNG into [file]. */
    @Throws(IOException::class)
    fun saveImage(file: File, bank: Int) {
        val cols = rows[bank]
        val bitmap = Bitmap.createBitmap(900, 360, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(900 * 360)
        // Black → purple → red → orange → yellow → white colour ramp.
        val stops = arrayOf(
            doubleArrayOf(0.00, 0.0, 0.0, 0.0), doubleArrayOf(0.15, 20.0, 0.0, 50.0),
            doubleArrayOf(0.35, 110.0, 10.0, 140.0), doubleArrayOf(0.55, 200.0, 30.0, 70.0),
            doubleArrayOf(0.72, 245.0, 120.0, 25.0), doubleArrayOf(0.88, 252.0, 220.0, 60.0),
            doubleArrayOf(1.00, 255.0, 255.0, 255.0),
        )
        val ramp = IntArray(256)
        for (level in 0 until 256) {
            val position = level / 255.0
            var si = 0
            // Find the stop segment containing position; t interpolates linearly within it.
            while (si < stops.size - 1 && position > stops[si + 1][0]) si++
            val a = stops[si]; val b = stops[si + 1]
            val t = ((position - a[0]) / (b[0] - a[0])).coerceIn(0.0, 1.0)
            ramp[level] = Color.rgb(
                (a[1] + (b[1] - a[1]) * t).toInt(),
                (a[2] + (b[2] - a[2]) * t).toInt(),
                (a[3] + (b[3] - a[3]) * t).toInt(),
            )
        }
        val totalCols = cols.size
        var px = 0
        // An empty bank leaves the pixels unset.
        while (px < 900 && totalCols != 0) {
            val c0 = (px.toLong() * totalCols / 900).toInt()
            // Each pixel reads at least one column. With fewer than 900 columns, columns repeat;
            // for example, 450 columns give column 0 to pixels 0 and 1.
            val c1 = maxOf(c0 + 1, (((px + 1).toLong() * totalCols) / 900).toInt())
            for (y in 0 until 360) {
                var hi = -120f
                var c = c0
                val cEnd = minOf(c1, totalCols)
                while (c < cEnd) { val value = cols[c][y]; if (value > hi) hi = value; c++ }
                // Maps -120..0 dB to 0..1, then to ramp index 0..255.
                var level = ((hi - -120.0) / (0.0 - -120.0))
                if (level < 0.0) level = 0.0 else if (level > 1.0) level = 1.0
                pixels[y * 900 + px] = ramp[(level * 255).toInt()]
            }
            px++
        }
        bitmap.setPixels(pixels, 0, 900, 0, 0, 900, 360)
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        bitmap.recycle()
    }

    companion object {
        private const val PROTOTYPE_LENGTH = 48
        private const val POLYPHASE_FACTOR = 4
        private const val POLYPHASE_TAPS = 12
        private const val TARGET_COLUMNS = 10
        private const val CLIP_LEVEL = 0.99996f
        private const val LUFS_CALIBRATION = -0.691

        /** Sum over channels of [weights] times the mean block energy of [count] blocks starting at [from]. */
        fun meanBandLevel(analyzer: SpectrogramAnalyzer, weights: DoubleArray, from: Int, count: Int): Double {
            var bandTotal = 0.0
            for (c in 0 until analyzer.channels) {
                var sum = 0.0
                // Requires count > 0 and from + count ≤ blocks.size. A count of 0 divides by zero
                // and yields NaN.
                for (i in from until from + count) sum += analyzer.blocks[i][c]
                bandTotal += weights[c] * sum / count
            }
            return bandTotal
        }

        /** Mean-square power → dB with a calibration offset and a floor. */
        fun toDecibels(power: Double): Double = if (power <= 1e-30) -240.0 else 10.0 * log10(power) + LUFS_CALIBRATION
    }
}
