package app.audio

import kotlin.math.PI
import kotlin.math.sin

/**
 * The DoP test's signal: [gapSeconds] of DSD silence, then a [toneHz] sine at [level] of full scale
 * for [seconds], faded in and out over [fadeSeconds], as DSD[multiple] of the [family] (bit rate
 * multiple × family) through a second-order sigma-delta modulator, packed as DoP: per frame and
 * channel 16 DSD bits (first in the highest bit) under a marker that alternates 0x05 / 0xFA.
 */
class DopGenerator(
    multiple: Int,
    family: Int,
    private val level: Double,
    seconds: Double,
    gapSeconds: Double,
    fadeSeconds: Double,
) {
    val bitRate = multiple * family
    /** DoP frames a second: 16 DSD bits each. */
    val outputRate = bitRate / 16
    val toneHz = 1000.0
    private val gapBits = (gapSeconds * bitRate).toLong()
    private val toneBits = (seconds * bitRate).toLong()
    private val fadeBits = (fadeSeconds * bitRate).toLong().coerceAtLeast(1)
    private var bit = 0L
    private var frame = 0L
    private var integrator1 = 0.0
    private var integrator2 = 0.0

    /** Fills [out] with up to [capacity] / 2 frames (left, right); the frames given, 0 at the end. */
    fun render(out: IntArray, capacity: Int): Int {
        var frames = 0
        while (frames < capacity / 2 && bit < gapBits + toneBits) {
            var word = 0
            for (i in 0 until 16) {
                val t = bit - gapBits
                // Before the tone: DSD silence, the idle pattern 0x69.
                val one = if (t < 0) (0x6969 shr (15 - i)) and 1 == 1 else modulate(t)
                word = (word shl 1) or (if (one) 1 else 0)
                bit++
            }
            val sample = ((if (frame and 1L == 0L) 0x05 else 0xFA) shl 16) or word
            frame++
            out[frames * 2] = sample
            out[frames * 2 + 1] = sample
            frames++
        }
        return frames
    }

    private fun modulate(t: Long): Boolean {
        val gain = minOf(1.0, t.toDouble() / fadeBits, (toneBits - t).toDouble() / fadeBits)
        val x = level * gain * sin(2 * PI * toneHz * t / bitRate)
        val y = if (integrator2 >= 0) 1.0 else -1.0
        integrator1 += x - y
        integrator2 += integrator1 - y
        return y > 0
    }
}
