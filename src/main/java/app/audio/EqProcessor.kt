/*
 * Applies a chain of up to 32 biquad filters and a smoothed gain to interleaved float or 16-bit
 * PCM audio. setFormat must first be called with a positive rate and channel count; until then
 * prepareFilters returns false and both process methods leave the data alone. Each process call
 * runs prepareFilters once. That call reads the override or the global config, combines preamp,
 * replay gain and output trim into targetGain, and rebuilds coefficients when the config version
 * changes. The audio is then split into blocks of up to 1024 frames. Each channel of a block is
 * copied into scratch, ramped from smoothedGain to targetGain, filtered by filterChannel and
 * written back. A processor without an override config also publishes its state to EqManager for
 * getStats.
 */
package app.audio

import android.os.SystemClock
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class EqProcessor(
    val overrideConfig: EqConfig?,
    val name: String?,
) {
    var sampleRate: Int = 0
        private set
    var channels: Int = 0
        private set
    var track: ReplayGainValues? = null
    private var cachedReplayGain = 0.0
    /**
     * Replay-gain cache key, compared with ReplayGainHelper.updatedAt.
     */
    var lastStateVersion = Long.MIN_VALUE
    /**
     * Lets the first block that applies gain jump straight to the target instead of ramping up
     * from 1.0.
     */
    var firstBlock = true
    /**
     * 32 slots × 5 coefficients (b0, b1, b2, a1, a2), already divided by a0. Slots are packed by
     * active index, not by band number.
     */
    private val coefficients = DoubleArray(160)
    /**
     * Maps each active index to its band number, which selects the band's filterState slot.
     */
    private val bandIndexes = IntArray(32)
    private var bandCount = 0
    private var filterState = DoubleArray(0)
    private val prevActive = BooleanArray(32)
    private val activeNow = BooleanArray(32)
    private var lastConfigVersion = Long.MIN_VALUE
    var ready = false
        private set
    val scratch = DoubleArray(1024)
    @Volatile var lastUpdateMs: Long = 0
        private set
    @Volatile var eqEnabled: Boolean = false
        private set
    @Volatile var replayGainDb: Double = 0.0
        private set
    @Volatile var volumeDb: Double = 0.0
        private set
    @Volatile var replayGainTagged: Boolean = false
        private set

    fun setFormat(rate: Int, ch: Int) {
        if (rate == sampleRate && ch == channels) return
        sampleRate = rate
        channels = ch
        // State layout is band × (channels × 2) + channel × 2, holding the two delay values per
        // channel per band. maxOf keeps the array non-empty when ch is 0.
        filterState = DoubleArray(maxOf(channels, 1) * 32 * 2)
        // Forces a coefficient rebuild for the new rate. ready = false makes the next
        // prepareFilters zero all state.
        lastConfigVersion = Long.MIN_VALUE
        ready = false
    }

    fun processFloat(data: FloatArray, len: Int) {
        if (len <= 0 || !prepareFilters()) return
        val ch = channels
        // A trailing partial frame is left untouched.
        val frames = minOf(len, data.size) / ch
        var frame = 0
        while (frame < frames) {
            val n = minOf(1024, frames - frame)
            val base = frame * ch
            val startG = smoothedGain
            // Sample i gets startG + (i+1)·step, so the block's last sample lands exactly on
            // targetGain. Example: n = 1024, start 1.0 and target 0.5 give 0.99951 for sample 0
            // and 0.5 for sample 1023. Later blocks in the same call have step 0.
            val step = (targetGain - startG) / n
            for (c in 0 until ch) {
                var idx = base + c
                if (step == 0.0) {
                    for (i in 0 until n) { scratch[i] = data[idx] * startG; idx += ch }
                } else {
                    for (i in 0 until n) { scratch[i] = data[idx] * (startG + (i + 1) * step); idx += ch }
                }
                filterChannel(c, n)
                idx = base + c
                for (i in 0 until n) { data[idx] = scratch[i].toFloat(); idx += ch }
            }
            smoothedGain = targetGain
            frame += n
        }
    }

    fun processPcm16(buffer: ByteArray, len: Int) {
        if (len <= 0 || !prepareFilters()) return
        val ch = channels
        val frameBytes = ch * 2
        val frames = minOf(len, buffer.size) / frameBytes
        var frame = 0
        while (frame < frames) {
            val n = minOf(1024, frames - frame)
            val base = frame * frameBytes
            val startG = smoothedGain
            // The 1/32768 scaling to ±1.0 is folded into the gain factor.
            val k0 = startG / 32768.0
            val kStep = ((targetGain - startG) / n) / 32768.0
            for (c in 0 until ch) {
                var idx = base + c * 2
                for (i in 0 until n) {
                    // Little-endian signed 16-bit: the low byte is masked, and the sign-extended
                    // high byte carries the sign, so bytes 0x00, 0x80 give -32768.
                    val s = (buffer[idx].toInt() and 0xFF) or (buffer[idx + 1].toInt() shl 8)
                    scratch[i] = s * (k0 + (i + 1) * kStep)
                    idx += frameBytes
                }
                filterChannel(c, n)
                idx = base + c * 2
                for (i in 0 until n) {
                    var v = scratch[i] * 32768.0
                    // The result is clamped to the 16-bit range, then rounded to nearest, with
                    // ties to even.
                    if (v > 32767.0) v = 32767.0 else if (v < -32768.0) v = -32768.0
                    val s = Math.rint(v).toInt()
                    buffer[idx] = s.toByte()
                    buffer[idx + 1] = (s shr 8).toByte()
                    idx += frameBytes
                }
            }
            smoothedGain = targetGain
            frame += n
        }
    }

    /**
     * Gain reached at the end of the last processed block; targetGain is what the next block ramps
     * toward.
     */
    var smoothedGain = 1.0
    var targetGain = 1.0
        private set

    fun prepareFilters(): Boolean {
        val cfg = overrideConfig ?: EqManager.currentConfig
        if (sampleRate <= 0 || channels <= 0) { ready = false; return false }
        val rgDb = computeReplayGain()
        // Measurement processors ignore the output trim so their curve is EQ only.
        val volDb = if (overrideConfig != null) 0.0 else AudioSupport.outputTrimDb
        if (overrideConfig == null) {
            lastUpdateMs = SystemClock.elapsedRealtime(); eqEnabled = cfg.hasGain
            replayGainDb = rgDb; volumeDb = volDb
            EqManager.cachedProcessor = this
        }
        // Nothing to apply: keep running only while the gain still ramps back to unity.
        if (!cfg.hasGain && rgDb + volDb == 0.0) {
            // Stops at once when there is no ramp to finish: not yet ready, already at unity, or
            // before any gain was applied. Returning false makes the caller skip the buffer.
            if (!ready || smoothedGain == 1.0 || firstBlock) {
                ready = false; smoothedGain = 1.0; targetGain = 1.0; lastConfigVersion = Long.MIN_VALUE
                return false
            }
            // Filters are dropped while the gain ramps back. Clearing prevActive zeroes a band's
            // state when it returns, and the version reset forces a rebuild.
            if (bandCount > 0) { bandCount = 0; java.util.Arrays.fill(prevActive, false); lastConfigVersion = Long.MIN_VALUE }
            targetGain = 1.0
            return true
        }
        // Coefficients are rebuilt only when the config version changes or has been reset.
        if (cfg.version != lastConfigVersion) {
            java.util.Arrays.fill(activeNow, false)
            val peaks = cfg.peaks
            val n = if (cfg.hasGain) minOf(peaks.size, 32) else 0
            val fs = sampleRate.toDouble()
            var idx = 0
            for (band in 0 until n) {
                val b = peaks[band]
                val gdb = b.gainDb
                // Bands with exactly 0 dB gain use no slot. Frequencies outside 10 Hz to 0.49·fs,
                // or NaN, are skipped below.
                if (gdb == 0.0) continue
                val type = b.type
                val freq = b.frequency
                val q = b.q
                val coeff = coefficients
                val o = idx * 5
                if (fs > 0.0 && freq >= 10.0 && freq <= 0.49 * fs) {
                    // abs(x) <= MAX_VALUE is false for NaN and infinity, so those fall back to 0
                    // dB and Q = 1/√2.
                    val g = if (Math.abs(gdb) <= Double.MAX_VALUE) gdb.coerceIn(-24.0, 24.0) else 0.0
                    val qq = if (Math.abs(q) <= Double.MAX_VALUE) q.coerceIn(0.05, 20.0) else 0.7071067811865476
                    // A is the square root of the linear gain: +6 dB gives A ≈ 1.413.
                    val a = Math.pow(10.0, g / 40.0)
                    val omega = 2.0 * Math.PI * freq / fs
                    val cs = cos(omega)
                    val sinV = sin(omega)
                    val alpha = sinV / (2.0 * qq)
                    var b0: Double; var b1: Double; var b2: Double; var a0: Double; var a1: Double; var a2: Double
                    when (type) {
                        1 -> {
                            val twoSqrtAAlpha = 2.0 * sqrt(a) * alpha
                            val ap1 = a + 1.0; val am1 = a - 1.0
                            b0 = a * (ap1 - am1 * cs + twoSqrtAAlpha)
                            b1 = 2.0 * a * (am1 - ap1 * cs)
                            b2 = a * (ap1 - am1 * cs - twoSqrtAAlpha)
                            a0 = ap1 + am1 * cs + twoSqrtAAlpha
                            a1 = -2.0 * (am1 + ap1 * cs)
                            a2 = ap1 + am1 * cs - twoSqrtAAlpha
                        }
                        2 -> {
                            val twoSqrtAAlpha = 2.0 * sqrt(a) * alpha
                            val ap1 = a + 1.0; val am1 = a - 1.0
                            b0 = a * (ap1 + am1 * cs + twoSqrtAAlpha)
                            b1 = -2.0 * a * (am1 + ap1 * cs)
                            b2 = a * (ap1 + am1 * cs - twoSqrtAAlpha)
                            a0 = ap1 - am1 * cs + twoSqrtAAlpha
                            a1 = 2.0 * (am1 - ap1 * cs)
                            a2 = ap1 - am1 * cs - twoSqrtAAlpha
                        }
                        else -> {
                            b0 = 1.0 + alpha * a; b1 = -2.0 * cs; b2 = 1.0 - alpha * a
                            a0 = 1.0 + alpha / a; a1 = -2.0 * cs; a2 = 1.0 - alpha / a
                        }
                    }
                    coeff[o] = b0 / a0; coeff[o + 1] = b1 / a0; coeff[o + 2] = b2 / a0
                    coeff[o + 3] = a1 / a0; coeff[o + 4] = a2 / a0
                    bandIndexes[idx] = band; activeNow[band] = true; idx++
                }
            }
            bandCount = idx
            val slotLen = channels * 2
            // Clear the state of bands that just became active.
            for (band in 0 until 32) {
                if (activeNow[band] && !prevActive[band]) {
                    val off = band * slotLen; java.util.Arrays.fill(filterState, off, off + slotLen, 0.0)
                }
                prevActive[band] = activeNow[band]
            }
            lastConfigVersion = cfg.version
        }
        // Preamp counts only when the config has gain. Example: preamp -6, replay gain -3 and trim
        // 0 give 10^(-9/20) ≈ 0.355.
        targetGain = Math.pow(10.0, ((if (cfg.hasGain) cfg.preampDb else 0.0) + rgDb + volDb) / 20.0)
        if (!ready) { filterState.fill(0.0); ready = true }
        // Nothing here sets firstBlock back to true, so the jump happens only once per processor.
        if (firstBlock) { smoothedGain = targetGain; firstBlock = false }
        return true
    }

    // Runs the active biquads (transposed direct form II) over the scratch block of one channel.
    fun filterChannel(c: Int, n: Int) {
        val buf = scratch
        val st = filterState
        val ch = channels
        val slotLen = ch * 2
        for (b in 0 until bandCount) {
            val k = b * 5
            val b0 = coefficients[k]; val b1 = coefficients[k + 1]; val b2 = coefficients[k + 2]
            val a1 = coefficients[k + 3]; val a2 = coefficients[k + 4]
            // Uses the band number, not the active index, so a band keeps its history when other
            // bands switch on or off.
            val off = c * 2 + bandIndexes[b] * slotLen
            var z1 = st[off]; var z2 = st[off + 1]
            for (i in 0 until n) {
                val x = buf[i]
                // Active bands run in series, each filtering the output of the one before.
                val y = b0 * x + z1
                z1 = b1 * x - a1 * y + z2; z2 = b2 * x - a2 * y; buf[i] = y
            }
            // Flush denormal, huge or non-finite state to zero.
            if (!(Math.abs(z1) >= 1.0E-30 && Math.abs(z1) <= 1.0E10)) z1 = 0.0
            if (!(Math.abs(z2) >= 1.0E-30 && Math.abs(z2) <= 1.0E10)) z2 = 0.0
            st[off] = z1; st[off + 1] = z2
        }
    }

    /**
     * The value is recomputed only when ReplayGainHelper.updatedAt changes, so assigning track
     * alone takes effect only after that change.
     */
    fun computeReplayGain(): Double {
        if (overrideConfig != null) return 0.0
        val version = ReplayGainHelper.updatedAt
        if (version != lastStateVersion) {
            lastStateVersion = version
            cachedReplayGain = ReplayGainHelper.computeGain(track)
            replayGainTagged = track != null
        }
        return cachedReplayGain
    }

    /**
     * Clears filter history only; coefficients and gains stay as they are.
     */
    fun resetState() { filterState.fill(0.0) }
}
