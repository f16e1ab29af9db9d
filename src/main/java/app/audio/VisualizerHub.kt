package app.audio

import com.norrivo.kotlinaudio.players.components.PcmTap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The visualizer's hub: [tap] takes the PCM that the player writes and keeps its spectrum in
 * [spectrum], from which the bar view and the home-screen widget draw.
 */
object VisualizerHub {
    /** The spectrum; its monitor also guards [version] and [dirty]. */
    @JvmField
    val spectrum = SpectrumTap()

    /** Bumped whenever the spectrum changes. */
    @JvmField
    var version = 0

    /** The spectrum changed since a renderer last read it. */
    @JvmField
    var dirty = false

    /** Whether decoders whose output needs no conversion still convert it for the tap. */
    @Volatile
    @JvmField
    var spectrumEnabled = true

    @JvmField
    val tap: PcmTap = spectrum
}

/**
 * Mixes the PCM to mono and keeps the levels of a Hann-windowed 1024-point FFT, refreshed every
 * 512 samples, each on a 0..1 scale for -60..0 dB of a full-scale sine.
 */
class SpectrumTap : PcmTap {
    private val window = FloatArray(SIZE) { (0.5 - 0.5 * cos(2 * PI * it / SIZE)).toFloat() }
    private val samples = FloatArray(SIZE)
    private var filled = 0
    private val re = FloatArray(SIZE)
    private val im = FloatArray(SIZE)
    private val bins = FloatArray(SIZE / 2)
    private var sampleRate = 0
    private var channels = 1

    override fun onConfigure(sampleRate: Int, channels: Int, sampleFormat: Int) {
        this.sampleRate = sampleRate
        this.channels = maxOf(1, channels)
        resetState()
    }

    override fun onPlayState(playing: Boolean, positionUs: Long) {
        // Paused or stopped, the bars fall.
        if (!playing) resetState()
    }

    override fun onFlush() = resetState()

    override fun onPcm(view: ByteBuffer, sampleFormat: Int, ptsUs: Long, positionUs: Long) {
        // A duplicate is big-endian whatever the sink's order; PCM is little-endian.
        val pcm = view.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val width = if (sampleFormat == 33) 4 else sampleFormat / 8
        if (width == 0) return
        // Read once: a new track may configure the tap while an older loop still hands it PCM.
        val channels = channels
        while (pcm.remaining() >= width * channels) {
            var sum = 0f
            repeat(channels) {
                sum += when (sampleFormat) {
                    16 -> pcm.short / 32768f
                    24 -> ((pcm.get().toInt() and 0xff) or (pcm.get().toInt() and 0xff shl 8) or
                        (pcm.get().toInt() shl 16)) / 8388608f
                    32 -> pcm.int / 2147483648f
                    else -> pcm.float
                }
            }
            samples[filled++] = sum / channels
            if (filled == SIZE) {
                analyse()
                System.arraycopy(samples, SIZE / 2, samples, 0, SIZE / 2)
                filled = SIZE / 2
            }
        }
    }

    private fun analyse() {
        for (i in 0 until SIZE) {
            re[i] = samples[i] * window[i]
            im[i] = 0f
        }
        fft()
        synchronized(this) {
            for (k in bins.indices) {
                // A full-scale sine peaks at SIZE / 4 after the window.
                val db = 20 * log10(sqrt(re[k] * re[k] + im[k] * im[k]) / (SIZE / 4) + 1e-9f)
                bins[k] = ((db + 60f) / 60f).coerceIn(0f, 1f)
            }
            VisualizerHub.version++
            VisualizerHub.dirty = true
        }
    }

    /** In-place radix-2 FFT of [re] and [im]. */
    private fun fft() {
        var j = 0
        for (i in 1 until SIZE) {
            var bit = SIZE shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        while (len <= SIZE) {
            val angle = -2 * PI / len
            for (start in 0 until SIZE step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k).toFloat()
                    val wi = sin(angle * k).toFloat()
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            len *= 2
        }
    }

    /** Clears the spectrum, so every bar drops to silence. */
    fun resetState() = synchronized(this) {
        bins.fill(0f)
        filled = 0
        VisualizerHub.version++
        VisualizerHub.dirty = true
    }

    /**
     * Fills [out] with one level per bar, the bars spread evenly over log frequency from 40 Hz to
     * 16 kHz (or half the sample rate), and marks the spectrum as read.
     */
    fun levels(out: FloatArray) = synchronized(this) {
        out.fill(0f)
        VisualizerHub.dirty = false
        if (sampleRate <= 0) return@synchronized
        val hz = sampleRate.toFloat() / SIZE
        val top = minOf(16000f, sampleRate / 2f) / 40f
        for (i in out.indices) {
            val from = (40f * top.pow(i.toFloat() / out.size) / hz).toInt().coerceIn(0, bins.size - 1)
            val to = (40f * top.pow((i + 1f) / out.size) / hz).toInt().coerceIn(from + 1, bins.size)
            for (k in from until to) out[i] = maxOf(out[i], bins[k])
        }
    }

    private companion object {
        const val SIZE = 1024
    }
}
