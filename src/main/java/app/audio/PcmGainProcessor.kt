package app.audio

import com.norrivo.kotlinaudio.players.components.PcmProcessor
import com.norrivo.kotlinaudio.players.components.PcmTapRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * The [PcmProcessor] that applies ReplayGain, the output trim and the EQ
 * to the PCM tap.
 *
 * The gain is ramped linearly over blocks of up to 1024 frames, and every
 * channel of a block runs through the filters of [EqProcessor]. 16-bit,
 * 24-bit and 32-bit integer PCM and 32-bit float (bit depth 33) are
 * processed; anything else, or an inactive stage, is copied through
 * unchanged.
 */
class PcmGainProcessor : PcmProcessor {

    /** Bit depth the player configured us with (33 = 32-bit float). */
    private var bitDepth = 0

    /**
     * Ramp + filters of the stage. It has no EQ config of its own, so it
     * follows the shared one of [EqManager].
     */
    private val rampProcessor = EqProcessor(null, "exo")

    /**
     * Called whenever the player's output format changes; the format is also copied into
     * AudioSupport, and the stage keeps it for the ramp and filters.
     */
    override fun configure(sampleRate: Int, channels: Int, bitDepth: Int) {
        this.bitDepth = bitDepth
        rampProcessor.setFormat(sampleRate, channels)
        AudioSupport.lastPcmRate = sampleRate
        AudioSupport.lastPcmChannels = channels
        AudioSupport.lastPcmBitDepth = bitDepth
        // This reason only feeds the log line; it does not change the config.
        val why = if (PcmTapRegistry.getPreferIntegerOutput()) "bit-perfect output" else null
        AudioReport.log(
            "ExoPlayer",
            "EQ: " + EqManager.describe(EqManager.currentConfig, why),
        )
    }

    /**
     * Active unless integer output is preferred, once a format is set and
     * the EQ is enabled or (without an own config) a gain has to be applied
     * or ramped back.
     */
    override fun isActive(): Boolean =
        !PcmTapRegistry.getPreferIntegerOutput() &&
            rampProcessor.sampleRate > 0 &&
            rampProcessor.channels > 0 &&
            (
                (rampProcessor.overrideConfig ?: EqManager.currentConfig).eqEnabled ||
                    (
                        rampProcessor.overrideConfig == null &&
                            (
                                rampProcessor.computeReplayGain() + AudioSupport.outputTrimDb != 0.0 ||
                                    (rampProcessor.ready && rampProcessor.smoothedGain != 1.0)
                                )
                        )
                )

    /**
     * Per track: ReplayGain parsed from the ReplayGain keys of [tags] or,
     * if there are none, read from the file named by `PRIDENEX_SOURCE`.
     */
    override fun onTrackTags(tags: Map<String, String>) {
        // Only used to mark the log line as coming from the file.
        var fromFile = false
        val rg = ReplayGainHelper.parseReplayGain(
            tags.filterKeys { ReplayGainHelper.wanted(it) },
        ) ?: run {
            // source path passed along with the tags
            tags["PRIDENEX_SOURCE"]?.let { path ->
                val context = ReplayGainHelper.appContext
                val fileGain =
                    if (context == null || !ReplayGainHelper.isLocalUri(path)) {
                        null
                    } else {
                        ReplayGainHelper.loadReplayGain(context, path)
                    }
                if (fileGain != null) fromFile = true
                fileGain
            }
        }
        // new track ⇒ hand the gain to the stage and mark it changed
        rampProcessor.track = rg
        // The gain, its stamp and its changed flag are reset on every track, even when no gain was
        // found (rg is null).
        rampProcessor.lastStateVersion = Long.MIN_VALUE
        rampProcessor.firstBlock = true
        // Mode 0 skips only the log; the gain above is still handed over.
        if (ReplayGainHelper.mode != 0) {
            val summary =
                if (rg != null) {
                    "$rg" + (if (fromFile) " (read from the file)" else "") +
                        "; applying ${"%+.2f".format(Locale.US, ReplayGainHelper.computeGain(rg))} dB"
                } else {
                    "no values in this file's tags"
                }
            AudioReport.log("ExoPlayer", "ReplayGain: $summary")
        }
    }

    override fun process(src: ByteBuffer, dst: ByteBuffer) {
        // Read the bit depth once for the whole chunk.
        val bits = bitDepth
        val filters = rampProcessor
        // Per-channel scratch the filters work on.
        val scratch = filters.scratch
        val start = src.position()
        dst.clear()
        // Only as many bytes as dst can hold are handled, and dst is always filled from index 0
        // while src is read from its position.
        val n = minOf(src.limit() - start, dst.capacity())
        val bps = when (bits) {
            16 -> 2
            24 -> 3
            // 32 = int; 33 = float
            32, 33 -> 4
            else -> 0
        }
        // Anything the stage cannot handle falls through to the bit-perfect copy below.
        if (bps != 0 && n > 0 && filters.prepareFilters()) {
            val ch = filters.channels
            val frame = bps * ch
            // Example: 16-bit stereo gives 4-byte frames, so n = 4098 yields 1024 frames and a
            // 2-byte tail.
            val totalFrames = n / frame
            val srcLittle = src.order() == ByteOrder.LITTLE_ENDIAN
            val dstLittle = dst.order() == ByteOrder.LITTLE_ENDIAN
            var blockStart = 0
            while (blockStart < totalFrames) {
                // A block never exceeds 1024 frames, which bounds how much of scratch is used.
                val frames = minOf(1024, totalFrames - blockStart)
                // Linear gain ramp over the block, per sample, from the
                // current gain to the target.
                val gain = filters.smoothedGain
                val target = filters.targetGain
                // Frame f gets gain + (f + 1) * delta, so the last frame of the block lands exactly
                // on the target. Example: gain = 1.0, target = 0.5, 1024 frames gives frame 0 about
                // 0.9995 and frame 1023 exactly 0.5.
                val delta = (target - gain) / frames
                for (c in 0 until ch) {
                    val channelOffset = c * bps
                    var p = start + blockStart * frame + channelOffset
                    when (bits) {
                        32 -> { // PCM_32BIT (int), little-endian
                            val stride = 4 * ch
                            // scaled by 1/2^31 into [-1, 1]
                            val s = delta / 2147483648.0
                            val g = gain / 2147483648.0
                            for (f in 0 until frames) {
                                // Absolute reads leave src's position alone; bytes are swapped so
                                // the value is read little-endian whatever the buffer's order.
                                val b = src.getInt(p).let { if (srcLittle) it else Integer.reverseBytes(it) }
                                scratch[f] = ((f + 1) * s + g) * b
                                p += stride
                            }
                        }
                        16 -> { // little-endian
                            val stride = 2 * ch
                            // scaled by 1/32768 into [-1, 1]
                            val s = delta / 32768.0
                            val g = gain / 32768.0
                            for (f in 0 until frames) {
                                val b = src.getShort(p).let { if (srcLittle) it else java.lang.Short.reverseBytes(it) }.toInt()
                                scratch[f] = ((f + 1) * s + g) * b
                                p += stride
                            }
                        }
                        24 -> { // 3 little-endian bytes, signed
                            val stride = 3 * ch
                            val s = delta / 8388608.0
                            val g = gain / 8388608.0
                            for (f in 0 until frames) {
                                // The low two bytes are masked, while the top byte keeps its sign.
                                // Example: 00 00 80 gives -8388608.
                                val b = (
                                    (src.get(p).toInt() and 0xFF) or
                                        ((src.get(p + 1).toInt() and 0xFF) shl 8) or
                                        (src.get(p + 2).toInt() shl 16)
                                    )
                                scratch[f] = ((f + 1) * s + g) * b
                                p += stride
                            }
                        }
                        else -> { // float in [-1, 1], little-endian
                            val stride = 4 * ch
                            for (f in 0 until frames) {
                                val b = src.getInt(p).let { if (srcLittle) it else Integer.reverseBytes(it) }
                                // Float samples are already in [-1, 1], so only the ramp is
                                // applied.
                                scratch[f] = ((f + 1) * delta + gain) * Float.fromBits(b)
                                p += stride
                            }
                        }
                    }
                    // Each channel reuses scratch, so it is filtered and written out before the next
                    // channel is read in.
                    filters.filterChannel(c, frames)
                    var o = blockStart * frame + channelOffset
                    when (bits) {
                        32 -> for (f in 0 until frames) {
                            // Full scale (1.0 * 2^31 = 2147483648) is out of Int range, hence the
                            // clamp to 2147483647.
                            val b = Math.rint(scratch[f] * 2147483648.0)
                                .coerceIn(-2147483648.0, 2147483647.0).toInt()
                                .let { if (dstLittle) it else Integer.reverseBytes(it) }
                            dst.putInt(o, b)
                            o += frame
                        }
                        16 -> for (f in 0 until frames) {
                            // scratch ([-1, 1]) → Int16, rounded and clamped
                            val v = Math.rint(scratch[f] * 32768.0).coerceIn(-32768.0, 32767.0).toInt().toShort()
                                .let { if (dstLittle) it else java.lang.Short.reverseBytes(it) }
                            dst.putShort(o, v)
                            o += frame
                        }
                        24 -> for (f in 0 until frames) {
                            val v = Math.rint(scratch[f] * 8388608.0)
                                .coerceIn(-8388608.0, 8388607.0).toInt()
                            // 24-bit output is always written low byte first, whatever dst's
                            // order, matching how it was read.
                            dst.put(o, v.toByte()); dst.put(o + 1, (v shr 8).toByte()); dst.put(o + 2, (v shr 16).toByte())
                            o += frame
                        }
                        else -> for (f in 0 until frames) {
                            // Float output is neither rounded nor clamped.
                            val b = scratch[f].toFloat().toRawBits()
                                .let { if (dstLittle) it else Integer.reverseBytes(it) }
                            dst.putInt(o, b)
                            o += frame
                        }
                    }
                }
                // the next block ramps on from the target just reached
                filters.smoothedGain = filters.targetGain
                blockStart += frames
            }
            // Tail (< 1 frame): bit-perfect passthrough.
            val tail = totalFrames * frame
            // A partial frame cannot be processed, so its bytes are copied as they are.
            for (k in 0 until n - tail) dst.put(tail + k, src.get(start + tail + k))
            dst.limit(n)
            dst.position(0)
        } else {
            // Passthrough (inactive or unsupported bit depth): bit-perfect.
            for (k in 0 until n) dst.put(k, src.get(start + k))
            dst.limit(maxOf(n, 0))
            dst.position(0)
        }
    }

    override fun reset() {
        rampProcessor.resetState()
    }
}
