package app.audio

import android.content.Context
import android.hardware.usb.UsbManager
import android.media.AudioFormat
import android.os.SystemClock
import app.util.ArrayUtils

/**
 * Converts decoded audio into the USB device's sample layout and writes it to the stream.
 *
 * The decoders hand over each chunk of audio as plain samples; this output converts them to the
 * byte layout the device expects and pushes them out through buffers reused for every chunk. Where
 * the source and the device disagree on channel count, samples are folded down, copied or padded
 * with silence.
 */
class PcmOutput(
    @Volatile var player: UsbAudioStream,
    val format: app.format.AudioFormat,
    override val channels: Int,
    encoding: Int
) : StreamOutput {

    // Set once the stream failed and the loss was reported; writes then wait for the device.
    @Volatile @JvmField var lostDevice = false
    // Whether audio is flowing; pause and stop flip it off.
    @Volatile var playing = false
    // Set by UsbOutput when the next track follows this one on the same stream.
    @Volatile var continued = false
    @Volatile var gapless = false

    // Frames handed to the device so far.
    @Volatile private var framesWritten = 0L
    @Volatile var finished = false
    @Volatile @JvmField internal var closed = false

    // The alternate setting's conversion parameters.
    private val alt = format.alt
    private val bytesPerSample = when (encoding) {
        AudioFormat.ENCODING_PCM_16BIT -> 2
        0x15 -> 3 // ENCODING_PCM_24BIT_PACKED
        else -> 4
    }
    /**
     * Byte size of one source frame, used to step through writeBytes input; the device frame size
     * may differ.
     */
    override val frameBytes: Int = bytesPerSample * channels

    // Output gain.
    @Volatile var volume = 1f

    // Downmix weights for a multichannel source on a stereo device (rows: left, right; one weight
    // per source channel).
    val mixMatrix: Array<DoubleArray>? = if (alt.channels == 2 && channels > 2) {
        // Only 3 to 8 source channels get a matrix; other counts fall through to the per-slot path
        // below.
        val raw = when (channels) {
            3 -> arrayOf(doubleArrayOf(1.0, 0.0, 0.7071067811865476), doubleArrayOf(0.0, 1.0, 0.7071067811865476))
            4 -> arrayOf(doubleArrayOf(1.0, 0.0, 0.7071067811865476, 0.0), doubleArrayOf(0.0, 1.0, 0.0, 0.7071067811865476))
            5 -> arrayOf(doubleArrayOf(1.0, 0.0, 0.7071067811865476, 0.7071067811865476, 0.0), doubleArrayOf(0.0, 1.0, 0.7071067811865476, 0.0, 0.7071067811865476))
            6 -> arrayOf(doubleArrayOf(1.0, 0.0, 0.7071067811865476, 0.0, 0.7071067811865476, 0.0), doubleArrayOf(0.0, 1.0, 0.7071067811865476, 0.0, 0.0, 0.7071067811865476))
            7 -> arrayOf(doubleArrayOf(1.0, 0.0, 0.7071067811865476, 0.0, 0.5, 0.7071067811865476, 0.0), doubleArrayOf(0.0, 1.0, 0.7071067811865476, 0.0, 0.5, 0.0, 0.7071067811865476))
            8 -> arrayOf(doubleArrayOf(1.0, 0.0, 0.7071067811865476, 0.0, 0.7071067811865476, 0.0, 0.7071067811865476, 0.0), doubleArrayOf(0.0, 1.0, 0.7071067811865476, 0.0, 0.0, 0.7071067811865476, 0.0, 0.7071067811865476))
            else -> null
        }
        // Each row is divided by ArrayUtils.norm of itself, so changing one weight rescales the
        // whole row.
        raw?.map { row ->
            val n = ArrayUtils.norm(row)
            row.map { it / n }.toDoubleArray()
        }?.toTypedArray()
    } else null

    // Buffer reused across every chunk so the decode path allocates nothing.
    private val chunkFrames = 1024
    private val samples = IntArray(chunkFrames * maxOf(channels, 1))
    /**
     * Sized by the device frame, not frameBytes, because writeSamplesAsPcm packs to the device
     * layout.
     */
    private val buffer = ByteArray(chunkFrames * alt.frameSize())

    override val writtenFrames: Long get() = framesWritten

    // Frames actually reaching the device: those written minus what is still waiting in the ring.
    override val playbackPositionFrames: Long
        get() {
            val written = framesWritten
            // One snapshot of player, so a reattach during the read cannot mix two streams.
            val stream = player
            val queued = synchronized(stream.lock) {
                // fillCount is divided by frameSize to get frames; coerceAtLeast(1) avoids
                // division by zero.
                stream.fillCount / stream.frameSize.coerceAtLeast(1)
            }
            // Never negative, even if more is queued than framesWritten counts.
            return (written - queued).coerceAtLeast(0)
        }

    override fun close() {
        release()
    }

    override fun writeFloats(data: FloatArray, offset: Int, frames: Int, cancel: () -> Boolean): Int {
        // Mode 0 is PCM.
        if (format.mode != 0) return -1
        var done = 0
        while (done < frames && !closed && !cancel()) {
            val n = minOf(chunkFrames, frames - done)
            // Full scale is 2^31, so a sample of exactly 1.0 gives 2147483648, which is one past
            // Int.MAX_VALUE and is clamped. A sample of 0.5 at volume 1 gives 1073741824.
            val s = volume * 2147483648.0
            var src = offset + done * channels
            // The samples index runs over source channels; only writeSamplesAsPcm maps them to the
            // device layout.
            for (i in 0 until n * channels) {
                val v = data[src++] * s
                samples[i] = when {
                    v >= 2147483647.0 -> Int.MAX_VALUE
                    v <= -2147483648.0 -> Int.MIN_VALUE
                    else -> v.toInt()
                }
            }
            val wrote = writeSamplesAsPcm(n, cancel)
            // A failure on the first chunk returns -1; after some frames it returns the count, so
            // the caller still sees progress.
            if (wrote < 0) { if (done <= 0) return -1; break }
            done += wrote
            // A short write means the output closed or the caller cancelled, so the rest is not
            // attempted.
            if (wrote < n) break
        }
        return done
    }

    override fun writeBytes(data: ByteArray, offset: Int, frames: Int, cancel: () -> Boolean): Int {
        // Mode 0 is PCM.
        if (format.mode != 0) return -1
        var done = 0
        while (done < frames && !closed && !cancel()) {
            val n = minOf(chunkFrames, frames - done)
            val vol = volume
            var src = offset + done * frameBytes
            for (i in 0 until n * channels) {
                val raw = when (bytesPerSample) {
                    // Little-endian 16-bit: the low byte is masked and the high byte keeps its
                    // sign, then the value moves to the top 16 bits. Bytes 0x00 0x80 give -32768,
                    // then Int.MIN_VALUE.
                    2 -> ((data[src].toInt() and 0xFF) or (data[src + 1].toInt() shl 8)) shl 16
                    // The 24-bit value is shifted left by 8, so every depth reaches
                    // writeSamplesAsPcm on the same 32-bit scale.
                    3 -> (((data[src].toInt() and 0xFF) or ((data[src + 1].toInt() and 0xFF) shl 8) or (data[src + 2].toInt() shl 16)) shl 8)
                    else -> (data[src].toInt() and 0xFF) or ((data[src + 1].toInt() and 0xFF) shl 8) or ((data[src + 2].toInt() and 0xFF) shl 16) or (data[src + 3].toInt() shl 24)
                }
                // Volume only attenuates here; at 1 or above the raw sample passes unchanged.
                samples[i] = if (vol < 1f) (raw * vol.toDouble()).toInt() else raw
                src += bytesPerSample
            }
            val wrote = writeSamplesAsPcm(n, cancel)
            if (wrote < 0) { if (done <= 0) return -1; break }
            done += wrote
            if (wrote < n) break
        }
        return done
    }

    fun writeSamplesAsPcm(n: Int, cancel: () -> Boolean): Int {
        val slotBytes = alt.subslotSize
        val devCh = alt.channels
        var p = 0
        for (f in 0 until n) {
            val base = f * channels
            if (mixMatrix != null) {
                var l = 0.0; var r = 0.0
                for (c in 0 until channels) {
                    val s = samples[base + c].toDouble()
                    l += mixMatrix[0][c] * s
                    r += mixMatrix[1][c] * s
                }
                for (v in doubleArrayOf(l, r)) {
                    // The weighted sum can leave the 32-bit range, so it is clamped before
                    // packing.
                    val iv = v.coerceIn(-2147483648.0, 2147483647.0).toInt()
                    for (b in 0 until slotBytes) {
                        // Writes the top slotBytes bytes of the 32-bit sample, low byte first.
                        // With slotBytes 3 the shifts are 8, 16 and 24, so the lowest byte is
                        // dropped.
                        buffer[p++] = (iv shr ((4 - slotBytes + b) * 8)).toByte()
                    }
                }
            } else {
                for (slot in 0 until devCh) {
                    val v = when {
                        // A mono device gets the average of the first two source channels. The sum
                        // is taken as a Long because two full-scale Ints would overflow.
                        devCh == 1 && channels >= 2 -> ((samples[base].toLong() + samples[base + 1]) / 2).toInt()
                        // A mono source is copied into every device slot.
                        channels == 1 -> samples[base]
                        // Source channels beyond the device's count are dropped, and device slots
                        // beyond the source's are silent.
                        slot < channels -> samples[base + slot]
                        else -> 0
                    }
                    for (b in 0 until slotBytes) {
                        buffer[p++] = (v shr ((4 - slotBytes + b) * 8)).toByte()
                    }
                }
            }
        }
        return writeFrames(n, cancel)
    }

    /**
     * Writes frames from separate left and right channel buffers to the ring, converting to the
     * device slot layout; device channels beyond the second get filler bytes. Returns frames
     * consumed, or -1 for PCM formats or when nothing could be written.
     */
    fun writeInterleaved(left: ByteArray, right: ByteArray, frames: Int, giveUp: () -> Boolean): Int {
        val mode = format.mode
        if (mode == 0) return -1
        // Mode 2 is native DSD: four bytes per source sample.
        val sampleSize = if (mode == 2) 4 else 2
        val isNative = mode == 2
        // Order 2 reverses the bytes of each native DSD sample.
        val byteReverse = format.order == 2
        val slotBytes = alt.subslotSize
        var done = 0
        while (done < frames && !closed && !giveUp()) {
            val n = minOf(chunkFrames, frames - done)
            var p = 0
            for (f in 0 until n) {
                // Each channel array holds sampleSize bytes per frame, so the frame index scales
                // by sampleSize.
                val src = (done + f) * sampleSize
                for (ch in 0 until alt.channels) {
                    val sArr = when (ch) { 0 -> left; 1 -> right; else -> null }
                    if (isNative) {
                        if (sArr == null) {
                            repeat(slotBytes) { buffer[p++] = 0x69 }
                        } else if (byteReverse) {
                            buffer[p] = sArr[src + 3]; buffer[p + 1] = sArr[src + 2]; buffer[p + 2] = sArr[src + 1]; buffer[p + 3] = sArr[src]; p += 4
                        } else {
                            buffer[p] = sArr[src]; buffer[p + 1] = sArr[src + 1]; buffer[p + 2] = sArr[src + 2]; buffer[p + 3] = sArr[src + 3]; p += 4
                        }
                    } else {
                        // A DoP slot here is slotBytes - 3 zero bytes, then the two sample bytes
                        // swapped, then one zero. With slotBytes 4 that is 0, b1, b0, 0.
                        repeat(slotBytes - 3) { buffer[p++] = 0 }
                        if (sArr == null) {
                            buffer[p] = 0x69; buffer[p + 1] = 0x69; p += 2
                        } else {
                            buffer[p] = sArr[src + 1];
                            buffer[p + 1] = sArr[src]; p += 2
                        }
                        buffer[p++] = 0
                    }
                }
            }
            val wrote = writeFrames(n, giveUp)
            when {
                // Same rule as the decode loops: a short write stops the loop, and a failure after
                // progress returns the count.
                wrote >= 0 -> { done += wrote; if (wrote < n) break }
                done > 0 -> return done
                else -> return -1
            }
        }
        return done
    }

    /**
     * Pushes [count] frames of the current buffer into the ring. Returns how many were taken, or -1
     * when the stream failed before any was taken.
     */
    fun writeFrames(count: Int, cancel: () -> Boolean): Int {
        var done = 0
        while (done < count) {
            // The offset skips frames already taken, so a partial write resumes where it stopped.
            val wrote = player.write(buffer, done * alt.frameSize(), count - done,
                { DeferredTask(this, { cancel() }, 0).invoke() as Boolean })
            if (wrote > 0) {
                done += wrote
                // The position counts only what reached the ring.
                framesWritten += wrote
            }
            if (done >= count || closed || cancel()) break
            val failure = player.failure
            // The stream failed: take the DAC again if it is still attached, else report the loss
            // once.
            if (wrote < 0 && !lostDevice && failure != null) {
                if (!closed) {
                    var reattached = false
                    val ctx = UsbOutput.appContext
                    if (ctx != null) {
                        val now = SystemClock.elapsedRealtime()
                        synchronized(UsbOutput.lock) {
                            val session = UsbOutput.session
                            // At most one attempt every ten seconds, and only while the device is
                            // still listed.
                            if (session != null && now - UsbOutput.lastAttachTime >= 10000L) {
                                val manager = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
                                val deviceList = manager?.deviceList
                                // The device must still be in the USB device list under the
                                // session's device name.
                                if (deviceList != null && deviceList.containsKey(session.device.deviceName)) {
                                    UsbOutput.lastAttachTime = now
                                    UsbOutput.log("the stream stopped ($failure) but ${UsbOutput.deviceLabel ?: "the DAC"} is still attached: taking it again")
                                    // The old session is released before refreshStatus and
                                    // openStream, so the fresh stream does not share it.
                                    UsbOutput.releaseSession("taking it again after the stream stopped", this@PcmOutput)
                                    val gone = UsbOutput.refreshStatus(ctx)
                                    if (gone != null) {
                                        UsbOutput.log("could not take the DAC again: $gone")
                                    } else {
                                        val fresh = UsbOutput.openStream(format, "again")
                                        if (fresh != null) {
                                            player = fresh
                                            lostDevice = false
                                            UsbOutput.activeOutput = this@PcmOutput
                                            // If audio was playing, the new stream resumes
                                            // draining at once.
                                            if (playing) fresh.draining = true
                                            reattached = true
                                        }
                                    }
                                }
                            }
                        }
                        // Off the lock.
                        if (reattached) UsbOutput.updateVolume()
                    }
                    // Retries the same frames on the new stream; done is unchanged.
                    if (reattached) continue
                }
                // Reached when no reattach was tried or it failed. lostDevice keeps this from
                // being reported twice.
                lostDevice = true
                UsbOutput.reportError(failure)
            }
            // Wait until the device is taken back, the output closes or the caller gives up.
            if (lostDevice) {
                // Blocks the writing thread in 20 ms polls until reacquire clears lostDevice.
                while (lostDevice && !closed && !cancel()) Thread.sleep(20)
                continue
            }
            // A write of zero frames without a failure is retried.
            if (wrote >= 0) continue
            if (done <= 0) return -1
            break
        }
        return done
    }

    override fun start(): Int {
        if (closed) return 0
        // After the stream failed, take the DAC back before playing again.
        if ((lostDevice || player.failure != null) && !reacquire()) {
            UsbOutput.errorListener?.invoke("the DAC could not be taken back")
            return -1
        }
        // Cancels the idle countdown that pause and stop post.
        UsbOutput.handler.removeCallbacks(UsbOutput.timeoutTask)
        playing = true
        player.stalled = false
        player.draining = true
        return 0
    }

    // Takes the DAC back after the stream failed: opens a new stream, makes this the active output
    // and clears the loss. Returns whether the device is back.
    private fun reacquire(): Boolean {
        val ctx = UsbOutput.appContext ?: return false
        val handler = UsbOutput.handler
        // Pending retry and timeout tasks are dropped so they do not act on the session being
        // replaced.
        handler.removeCallbacks(UsbOutput.retryTask)
        handler.removeCallbacks(UsbOutput.timeoutTask)
        var ok = false
        synchronized(UsbOutput.lock) {
            val err = UsbOutput.refreshStatus(ctx)
            // Returning from inside synchronized releases the lock.
            if (err != null) { UsbOutput.log("resume: $err"); return false }
            var fresh = UsbOutput.openStream(format, "resume")
            if (fresh == null && UsbOutput.session != null) {
                // Release the current session and try once more.
                UsbOutput.releaseSession("starting over to resume", this)
                val err2 = UsbOutput.refreshStatus(ctx)
                if (err2 != null) { UsbOutput.log("resume: $err2"); return false }
                fresh = UsbOutput.openStream(format, "resume")
            }
            fresh ?: return false
            // Make this output the active one, closing any other.
            val previous = UsbOutput.activeOutput
            // The previous output is released so it stops writing to the old session.
            if (previous != null && previous !== this) previous.release()
            player = fresh
            lostDevice = false
            UsbOutput.activeOutput = this
            ok = true
        }
        // Volume is updated after the lock is left, the same as after a reattach in writeFrames.
        if (ok) UsbOutput.updateVolume()
        return ok
    }

    override fun pause(): Int {
        playing = false
        player.draining = false
        // Restart the idle countdown.
        if (!closed) UsbOutput.handler.run { removeCallbacks(UsbOutput.timeoutTask); postDelayed(UsbOutput.timeoutTask, 30000L) }
        return 0
    }

    override fun stop(): Int {
        playing = false
        player.draining = false
        // Restart the idle countdown.
        if (!closed) UsbOutput.handler.run { removeCallbacks(UsbOutput.timeoutTask); postDelayed(UsbOutput.timeoutTask, 30000L) }
        return 0
    }

    // Closes the output for good: writes stop and the stream is reset.
    fun release() {
        // Safe to call again; only the first call resets the stream.
        if (closed) return
        closed = true
        playing = false
        player.draining = false
        // reset discards whatever is still queued.
        player.reset()
    }

    override fun flush(): Int { player.reset(); return 0 }
}
