/*
 * Holds the one process-wide equalizer configuration and the helpers around it. updateConfig
 * cleans up incoming bands and publishes a new read-only EqConfig with a higher version.
 * Processors read that config on their next block and rebuild their filters when the version
 * differs. frequencyResponse measures the current config by running an impulse through a private
 * EqProcessor. getStats reports on whichever processor last stored itself in cachedProcessor.
 */
package app.audio

import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

object EqManager {
    @Volatile
    var currentConfig: EqConfig = EqConfig(eqEnabled = false, preampDb = 0.0, peaks = emptyList(), version = 0L)
        private set
    @Volatile
    var cachedProcessor: EqProcessor? = null

    @Synchronized
    fun updateConfig(enabled: Boolean, preampDb: Double, bands: ArrayList<EqBand>) {
        // At most 32 bands are kept, matching the processor's fixed slots. A type outside 0..2
        // becomes 0, a non-finite gain becomes 0 dB and a non-finite Q becomes 1/√2. Frequency
        // passes through unchanged and is range-checked by the processor.
        val clamped = bands.take(32).map { p ->
            val t = if (p.type >= 0 && p.type < 3) p.type else 0
            val f = p.frequency
            val g = if (p.gainDb.isFinite()) p.gainDb.coerceIn(-24.0, 24.0) else 0.0
            val q = if (p.q.isFinite()) p.q.coerceIn(0.05, 20.0) else 0.7071067811865476
            EqBand(t, f, g, q)
        }
        val p = if (preampDb.isFinite()) preampDb.coerceIn(-60.0, 24.0) else 0.0
        // The bumped version is what makes processors rebuild their coefficients;
        // synchronization keeps two updates from sharing one.
        currentConfig = EqConfig(eqEnabled = enabled, preampDb = p, peaks = Collections.unmodifiableList(clamped), version = currentConfig.version + 1)
    }

    fun describe(cfg: EqConfig, noop: String?): String {
        if (!cfg.eqEnabled) return "off"
        val bands = cfg.peaks.size
        val mode = when {
            !cfg.hasGain -> "flat"
            noop != null -> "bypassed ($noop)"
            else -> "active"
        }
        // Example: enabled, three bands, preamp -2.5, hasGain true and noop null give "3 bands,
        // preamp -2.5 dB, active". Locale.US keeps the decimal separator a dot.
        return "${if (bands == 1) "1 band" else "$bands bands"}, preamp ${"%.1f".format(Locale.US, cfg.preampDb)} dB, $mode"
    }

    /**
     * Null, blank or unknown names map to 0, the processor's peaking filter.
     */
    fun parseFilterType(value: String?): Int = when (value?.trim()?.lowercase(Locale.US)) {
        "low-shelf", "lowshelf", "low_shelf", "ls", "lsc" -> 1
        "high-shelf", "highshelf", "high_shelf", "hs", "hsc" -> 2
        else -> 0
    }

    fun frequencyResponse(freqs: DoubleArray, sampleRate: Int): DoubleArray {
        require(sampleRate > 0) { "sampleRate must be positive" }
        val cfg = currentConfig
        // With an override config the processor skips replay gain, output trim and stats
        // publishing, so the result is the EQ curve plus preamp only. If the config has no gain,
        // the impulse passes through untouched and every finite frequency reads 0 dB.
        val proc = EqProcessor(EqConfig(eqEnabled = true, preampDb = cfg.preampDb, peaks = cfg.peaks, version = cfg.version), "measure")
        proc.setFormat(sampleRate, 1)
        val h = 65536
        val buf = FloatArray(h)
        buf[0] = 1f
        proc.processFloat(buf, h)
        val out = DoubleArray(freqs.size)
        for (k in freqs.indices) {
            val f = freqs[k]
            // Single-bin DFT of the impulse response; the rotor is re-synced every 1024 samples.
            out[k] = if (f.isFinite()) {
                val step = 2.0 * Math.PI * f / sampleRate.toDouble()
                val stepC = cos(step)
                val stepS = -sin(step)
                var cr = 1.0; var ci = 0.0
                var sr = 0.0; var si = 0.0
                for (n in 0 until h) {
                    sr += buf[n].toDouble() * cr
                    si += buf[n].toDouble() * ci
                    // At n = 1023 the rotor is set directly to the angle for n = 1024, which
                    // discards the rounding drift built up by repeated multiplication.
                    if ((n and 1023) == 1023) {
                        val ang = -step * (n + 1)
                        cr = cos(ang); ci = sin(ang)
                    } else {
                        val nr = cr * stepC - ci * stepS
                        ci = cr * stepS + ci * stepC
                        cr = nr
                    }
                }
                val mag = sqrt(si * si + sr * sr)
                // Magnitudes at or below 1e-15 are floored at -300 dB, so log10 is never taken of
                // zero.
                if (mag > 1e-15) 20.0 * log10(mag) else -300.0
            } else Double.NaN
        }
        return out
    }

    fun getStats(nowMs: Long): Map<String, Any?>? {
        val p = cachedProcessor ?: return null
        // lastUpdateMs comes from SystemClock.elapsedRealtime, so nowMs must use the same clock. A
        // processor that has not updated for over two seconds counts as gone.
        if (nowMs - p.lastUpdateMs > 2000L) return null
        return mapOf(
            "engine" to p.name, "sampleRate" to p.sampleRate, "channels" to p.channels,
            "eq" to p.eqEnabled, "replayGainDb" to p.replayGainDb,
            "replayGainTagged" to p.replayGainTagged, "volumeDb" to p.volumeDb,
        )
    }

}
