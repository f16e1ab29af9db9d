/*
 * Streams PCM frames to a USB audio endpoint as packetized transfers through UsbFsNative. A
 * producer calls write, which copies whole frames into a byte ring guarded by lock and waits while
 * the ring is full. runFeedback queues every data transfer and refills each completed one through
 * submitTransfer, which takes frames from the ring and pads a short supply with idleFrame. When
 * the endpoint has a feedback endpoint, completed feedback transfers update feedbackRate, which
 * sets how many frames each packet carries; otherwise packet sizes follow the nominal rate.
 * prepare must allocate the transfers before any submit, and release stops the worker and closes
 * the native handle.
 */
package app.audio

import android.os.SystemClock
import app.task.DispatchRunnable
import com.pridenex.UsbFsNative
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * idleFrame must be exactly one frame long, which prepare checks. markerOffsets, when not null,
 * are byte offsets inside each frame that receive the alternating marker.
 */
class UsbAudioStream(val handle: UsbDeviceHandle,
                     val alt: AltSetting, val sampleRate: Int,
                     val highSpeed: Boolean, val idleFrame: ByteArray,
                     val markerOffsets: IntArray?,
                     val logger: (String) -> Unit,
                     val onStart: () -> Unit,
                     val onFinish: () -> Unit) {
    val frameSize = alt.frameSize()
    /** High-speed endpoints with an interval of 1..4 send one packet every 2^(interval - 1) microframes. */
    val frameShift = if (highSpeed && alt.interval in 1..4) alt.interval - 1 else 0
    /** Packets the endpoint carries per second. */
    val packetsPerSecond = (if (highSpeed) 8000 else 1000) shr frameShift
    /** What the sample rate costs per microframe (high speed) or frame (full speed),
     * in 16.16 fixed point. */
    val nominalRate = if (highSpeed) ((sampleRate.toLong() shl 10) + 62) / 125
                      else ((sampleRate.toLong() shl 13) + 62) / 125
    /** The most recent value the DAC reported. Starts at the nominal rate. */
    @Volatile var feedbackRate = nominalRate
    /**
     * Int.MIN_VALUE means no shift has been chosen yet. runFeedback picks one from the first
     * usable report and puts this value back when a report is rejected, so the next report probes
     * again.
     */
    var feedbackShift = Int.MIN_VALUE
    /**
     * Example: at 44100 Hz and full speed, packetsPerSecond is 1000, so framesPerPacket is 44 and
     * remainderSamples is 100. Without feedback, every tenth packet carries 45 frames.
     */
    val framesPerPacket = sampleRate / packetsPerSecond
    val remainderSamples = sampleRate % packetsPerSecond
    /** The most frames a packet of this alt setting can carry. */
    val maxFrames = if (frameSize > 0) (alt.maxPacketBytes / frameSize) else 0
    /** Without a feedback endpoint the packet sizes follow the nominal sample rate. */
    val hasFeedback = alt.feedbackEndpoint != 0
    /**
     * Four milliseconds of packets: 8000 packets/s gives 32 and 1000 gives 4. The upper clamp of
     * 64 matches the size of packetLengths.
     */
    val packetsPerTransfer = ((4 * packetsPerSecond / 1000)).coerceIn(1, 64)
    /**
     * Integer division makes this 8, so there are 8 data transfers.
     */
    val transferCount = ((35 / 4)).coerceIn(2, 16)
    /**
     * Either 3 or 4 bytes. runFeedback reads a fourth byte only when this is 4.
     */
    val feedbackPacketBytes = max(alt.subslotSize, 3).coerceAtMost(4)
    /**
     * The two feedback transfers use native slots transferCount and transferCount + 1. That is why
     * submittedFlags has transferCount + 2 entries.
     */
    val feedbackTransferCount = if (hasFeedback) 2 else 0
    val transfers = arrayOfNulls<ByteBuffer>(transferCount)
    val feedbackBuffers = arrayOfNulls<ByteBuffer>(2)
    /** Which transfers are currently with the kernel. */
    val submittedFlags = BooleanArray(transferCount + 2)
    /**
     * Byte length of each packet in the data transfer being built, rewritten on every
     * submitTransfer.
     */
    val packetLengths = IntArray(64)
    /**
     * Four milliseconds of feedback packets at one packet every 2^(feedbackInterval - 1)
     * (micro)frames. For example, high speed with feedbackInterval 4 gives 8000 shr 3 = 1000
     * packets/s, so 4 packets.
     */
    val feedbackPacketsPerTransfer = ((((if (highSpeed) 8000 else 1000) shr (alt.feedbackInterval - 1).coerceIn(0, 10)) * 4 / 1000)).coerceIn(1, 16)
    val feedbackLengths = IntArray(feedbackPacketsPerTransfer) { feedbackPacketBytes }
    /**
     * Frames owed in 16.16. Its low 16 bits are the fraction carried into the next packet.
     */
    var feedbackAccumulator = 0L
    /**
     * Counts remainderSamples up to packetsPerSecond on the path without feedback; each time it
     * wraps, that packet gets one extra frame.
     */
    var phaseRemainder = 0

    var packetCount = 0L
    var packetErrors = 0L
    val ringBuffer: ByteArray

    /** Ring read position and filled byte count, guarded by [lock]. */
    var readPos = 0


    /**
     * Always a whole number of frames. write and submitTransfer move whole frames, and the ring
     * size is a multiple of frameSize.
     */
    var fillCount = 0


    /**
     * Guards readPos and fillCount. It is notified when frames are taken, on reset, on fail and on
     * release, which wakes a writer waiting for space.
     */
    val lock = Object()

    /**
     * Staging bytes for one data transfer. Each packet is capped at maxFrames, so this holds the
     * largest transfer. It has at least one frame.
     */
    val packetData = ByteArray(max(packetsPerTransfer * maxFrames * frameSize, frameSize))
    val feedbackData = ByteArray(feedbackPacketsPerTransfer * feedbackPacketBytes)




    /**
     * The highest feedback value accepted is 1.5 times nominal, lowered to what one packet can
     * carry. Example: high speed, interval 1, 192000 Hz gives nominal 1572864 (24 frames) and a
     * limit of 36 frames. With 8-byte frames and maxPacketBytes 200 (under 288), the limit becomes
     * 200 / 8 = 25 frames, or 25 shl 16.
     */
    val feedbackLimit = (nominalRate + (nominalRate shr 1)).let { limit ->
        val packetBytes = alt.maxPacketBytes
        if (frameSize > 0 && packetBytes in 1 until (((limit shl frameShift) + 0xFFFF shr 16) * frameSize).toInt()) {
            ((packetBytes / frameSize).toLong() shl (16 - frameShift))
        } else {
            limit
        }
    }

    /**
     * Total frames queued so far. Its parity decides each frame's marker, so the alternation
     * carries on across transfers.
     */
    var frameCounter = 0L

    /**
     * Only while this is set does submitTransfer take frames from the ring. Otherwise every packet
     * carries idle frames.
     */
    @Volatile var draining = false
    /**
     * While set, short transfers are not counted as under-runs.
     */
    @Volatile var stalled = false
    @Volatile
    var released = false
    @Volatile var prepared = false
    /**
     * Count of successful data-transfer submits.
     */
    @Volatile var submitted = 0L
    val errorCounts = HashMap<Int, Int>()
    /**
     * isDrained compares these two values. lastSubmitted is the submit count at the last transfer
     * that carried real frames, and lastCompleted counts completed data transfers.
     */
    @Volatile var lastSubmitted = 0L
    @Volatile var lastCompleted = 0L

    /**
     * These counters and measurements are read only by describeStats.
     */
    var underrunCount = 0
    var underrunFrames = 0L
    var timeoutCount = 0
    var feedbackReports = 0L
    var rejectedReports = 0L
    var minFeedbackRate = Long.MAX_VALUE
    var maxFeedbackRate = 0L
    var maxWaitMs = 0L
    var measureStart = 0L
    var measureEnd = 0L
    var measuredPackets = 0L


    init {
        // De ring biedt plaats aan minstens 300 ms audio.
        val ringSamples = max((sampleRate * 300L / 1000).toInt(), max(maxFrames, 1) * (packetsPerTransfer * 4))
        // Example: 44100 Hz at full speed needs max(13230, maxFrames * 16) frames, because
        // packetsPerTransfer is 4 and four transfers' worth is 16 full packets.
        ringBuffer = ByteArray(max(frameSize, 1) * ringSamples)
    }



    fun release() {
        // This is set first so the worker loop ends and does not queue again.
        stopRequested = true
        // The join is skipped when release runs on the worker itself, which would otherwise wait
        // on its own thread.
        worker?.takeIf { it !== Thread.currentThread() }?.let {
            try {
                it.join(2_000)
            } catch (_: InterruptedException) {
            }
        }
        worker = null
        synchronized(lock) { lock.notifyAll() }
        // A repeated call still stops the worker and wakes waiters, but does not touch the buffers
        // or handle again.
        if (released) return
        released = true
        transfers.indices.forEach { transfers[it] = null }
        feedbackBuffers.indices.forEach { feedbackBuffers[it] = null }
        var stillOut = 0
        try {
            val native = handle.nativeHandle
            // The handle is zeroed before closing, so submit, reap and discard paths that read it
            // afterwards see 0 and treat it as -19.
            handle.nativeHandle = 0L
            if (native != 0L) {
                stillOut = UsbFsNative.nativeClose(native)
            }
        } catch (e: Throwable) {
        }
        if (stillOut > 0) {
            logger("$stillOut transfer(s) never came back")
        }
    }

    fun describeStream(): String = buildString {
        append("$sampleRate Hz, ${alt.channels} ch x ${alt.subslotSize} bytes")
        append(", ${if (highSpeed) "high" else "full"} speed")
        // Example: 44100 Hz at full speed prints "1000 packets/s of 44.1000 frames".
        append(", $packetsPerSecond packets/s of ${"%.4f".format(Locale.US, sampleRate.toDouble() / packetsPerSecond)} frames (max $maxFrames)")
        append(", ${transferCount} transfers of $packetsPerTransfer packets")
        if (hasFeedback) {
            append(", feedback on 0x${Integer.toHexString(alt.feedbackEndpoint)} ($feedbackTransferCount x $feedbackPacketsPerTransfer packets)")
        } else {
            // Bits 2 and 3 of the endpoint attributes are the USB synchronization type.
            append(", no feedback (${when (alt.attributes shr 2 and 3) {
                1 -> "async"
                2 -> "adaptive"
                3 -> "sync"
                else -> "no sync"
            }})")
        }
    }

    fun fail(reason: String) {
        // Only the first reason is kept and logged. Every call still wakes waiters, so a writer
        // sees failure and returns -1.
        if (failure == null) {
            failure = reason
            logger("stream failed: $reason")
        }
        synchronized(lock) { lock.notifyAll() }
    }

    /** Fills and queues transfer [index] in the buffer allocated for it. */
    fun submitTransfer(index: Int) {
        // A slot without a buffer, because prepare has not run or release has cleared it, is
        // skipped without queueing.
        val buffer = transfers[index] ?: return
        var frames = 0
        for (packet in 0 until packetsPerTransfer) {
            val count = when {
                (alt.controlFlags and 0x80) != 0 ->
                    // Always full packets.
                    maxFrames
                // The rate is shifted by frameShift because one packet spans 2^frameShift
                // microframes. Example: full speed with feedbackRate 2890138 (44 frames plus about
                // 0.1) gives 44 frames per packet, and the carried fraction adds a frame about
                // every tenth packet.
                hasFeedback -> {
                    // Carry the fraction of the 16.16 rate from packet to packet.
                    feedbackAccumulator = (feedbackAccumulator and 0xFFFFL) + (feedbackRate shl frameShift)
                    min((feedbackAccumulator shr 16).toInt(), maxFrames)
                }
                else -> {
                    phaseRemainder += remainderSamples
                    if (phaseRemainder >= packetsPerSecond) {
                        phaseRemainder -= packetsPerSecond
                        min(framesPerPacket + 1, maxFrames)
                    } else {
                        min(framesPerPacket, maxFrames)
                    }
                }
            }
            packetLengths[packet] = count * frameSize
            frames += count
        }

        // draining is read once so the copy and the under-run check below agree even if the flag
        // changes meanwhile.
        val streaming = draining
        val copied = if (!streaming) {
            0
        } else {
            synchronized(lock) {
                // Only whole frames already in the ring are taken, up to what the packets need.
                // The copy wraps at the ring end, in at most two pieces.
                val count = min(frames, fillCount / frameSize)
                var remaining = count * frameSize
                var out = 0
                while (remaining > 0) {
                    val toCopy = min(remaining, ringBuffer.size - readPos)
                    System.arraycopy(ringBuffer, readPos, packetData, out, toCopy)
                    out += toCopy
                    remaining -= toCopy
                    readPos = (readPos + toCopy) % ringBuffer.size
                }
                fillCount -= count * frameSize
                // Wakes a writer waiting in write, since space has been freed.
                if (count > 0) lock.notifyAll()
                count
            }
        }
        // Fill the rest of the transfer with idle frames.
        var at = copied
        while (at < frames) {
            System.arraycopy(idleFrame, 0, packetData, at * frameSize, frameSize)
            at++
        }

        // Under-runs only count once real frames have been queued.
        if (streaming && copied < frames && started && !stalled) {
            underrunCount++
            underrunFrames += (frames - copied)
        }
        // Only reset clears this, so under-runs count from the first real frames until the next
        // reset.
        if (copied > 0) started = true
        // Alternating DoP marker bytes (0x05 / 0xFA) at the given offsets of each frame.
        markerOffsets?.let { offsets ->
            var frame = 0
            while (frame < frames) {
                // The first frame of a transfer gets 0x05 when frameCounter is even.
                val marker = if (((frameCounter + frame) and 1L) == 0L) 0x05 else 0xFA
                val base = frame * frameSize
                for (u in offsets) packetData[base + u] = marker.toByte()
                frame++
            }
        }
        frameCounter += frames

        // Counts packets handed to the submit below, idle ones included.
        packetCount += packetsPerTransfer
        buffer.clear()
        // Copies only the frames built for this transfer into the native buffer, starting at its
        // beginning.
        buffer.put(packetData, 0, frames * frameSize)
        val native = handle.nativeHandle
        // -19 is -ENODEV: the device is gone.
        val status = if (native == 0L) -19 else UsbFsNative.nativeSubmit(native, index, packetsPerTransfer, packetLengths)
        if (status < 0) {
            // The slot is left unflagged, so the drain in runFeedback does not wait for it.
            fail(if (status == -19) "the DAC was unplugged" else "queueing a transfer failed (errno ${-status})")
            return
        }
        submittedFlags[index] = true
        submitted++

        // Remember the last transfer that carried real frames.
        if (copied > 0) lastSubmitted = submitted
    }


    /** Empties the ring and clears the under-run gate. */
    fun reset() = synchronized(lock) {
        readPos = 0
        fillCount = 0
        // With started cleared, the silence before the next real frames is not counted as an
        // under-run.
        started = false
        lock.notifyAll()
    }

    fun formatRate(value: Long): String =
        "%.1f".format(Locale.US, value * (if (highSpeed) 8000.0 else 1000.0) / 65536.0)

    /**
     * Set once by fail. write returns -1 and the runFeedback loop ends once this is not null.
     */
    @Volatile var failure: String? = null
    /** Set once real frames have been queued. */
    @Volatile var started = false
    /**
     * Set by release. It ends the runFeedback loop and stops completed transfers from being queued
     * again.
     */
    @Volatile var stopRequested = false


    @Volatile
    var worker: Thread? = null
    /** Set while a track plays out what it queued before the next one takes the stream. */
    @Volatile var finishing = false
    /** The worker's clock, its last wait, its run of empty reaps and the reap results. */
    val clock: () -> Long = SystemClock::uptimeMillis
    var lastWaitMs = 0L
    var emptyReaps = 0
    /**
     * Reap output. Index 0 is the transfer status, checked for -108 and -19, and index 1 gates the
     * per-packet error scan of data transfers. From index 2 onward it holds a status and length
     * pair per packet, sized for the larger packet count.
     */
    val scratchLengths = IntArray(2 + 2 * max(packetsPerTransfer, feedbackPacketsPerTransfer))

    /** Sets the stream up (see [prepare]) and starts the worker that queues and collects its transfers. */
    fun start(): String? {
        // On a setup error the message is returned and no worker thread is started.
        prepare()?.let { return it }
        worker = Thread(DispatchRunnable(2, this), "PrideNexUsbAudio").also { it.start() }
        return null
    }

    /**
     * The worker: queues every transfer, then collects each one the DAC completes and queues it
     * again (feedback read into [feedbackRate]) until the stream is released or fails, then drains.
     */
    fun runFeedback() {
        val stream = this
        // Prepares here when start did not. Any data slot that still has no buffer is then skipped
        // by submitTransfer.
        try { if (!stream.prepared) stream.prepare() } catch (e: Throwable) {}
        // This sets the baseline for the first gap measured into maxWaitMs.
        stream.lastWaitMs = stream.clock()
        for (i in 0 until stream.feedbackTransferCount) stream.submitFeedback(i)
        for (i in 0 until stream.transferCount) {
            if (stream.failure != null) break
            stream.submitTransfer(i)
        }
        while (!stream.stopRequested && stream.failure == null) {
            if (stream.failure != null) continue
            val handle = stream.handle.nativeHandle
            // Waits up to 100 ms. A result of 0 or more is the slot index that completed.
            val status = if (handle == 0L) -19
                else UsbFsNative.nativeReap(handle, 100, stream.scratchLengths)
            val now = stream.clock()
            when {
                // -1000 is a reap that waited its 100 ms and got nothing. Twenty in a row, about
                // 2000 ms, fail the stream. Any completed reap resets emptyReaps below.
                status == -1000 -> {
                    // Counted for describeStats.
                    stream.timeoutCount++
                    stream.emptyReaps++
                    if (stream.emptyReaps >= 20) {
                        stream.fail(String.format(Locale.ROOT,
                            "the DAC took no data for %d ms", stream.emptyReaps * 100))
                    }
                    continue
                }
                // Any other negative result fails the stream, and the loop condition then ends the
                // loop.
                status < 0 -> {
                    val message = if (status == -19) "the DAC was unplugged"
                        else String.format(Locale.ROOT, "collecting a transfer failed (errno %d)", -status)
                    stream.fail(message)
                    continue
                }
            }
            stream.emptyReaps = 0
            // The gap between two completed reaps; the longest one is kept for describeStats.
            val waited = now - stream.lastWaitMs
            if (waited > stream.maxWaitMs) stream.maxWaitMs = waited
            stream.lastWaitMs = now
            // An index outside the flag array is ignored.
            if (status >= stream.submittedFlags.size) continue
            stream.submittedFlags[status] = false
            // -108 and -19 are the Linux ESHUTDOWN and ENODEV errors, reported here for the
            // transfer as a whole.
            if (stream.scratchLengths[0] == -108 || stream.scratchLengths[0] == -19) {
                stream.fail("the DAC was unplugged")
                continue
            }
            if (status < stream.transferCount) {
                // The first and latest data completions set the span describeStats uses for the
                // measured packet rate.
                if (stream.measureStart == 0L) stream.measureStart = now
                stream.measureEnd = now
                stream.measuredPackets++
                stream.lastCompleted++
                if (stream.scratchLengths[1] > 0) {
                    // Tallies each nonzero packet status by its code for describeStats.
                    for (pkt in 0 until stream.packetsPerTransfer) {
                        val err = stream.scratchLengths[2 + pkt * 2]
                        if (err != 0) {
                            stream.packetErrors++
                            stream.errorCounts[err] = (stream.errorCounts[err] ?: 0) + 1
                        }
                    }
                }
                // Refilled and queued in the same slot it completed from.
                if (!stream.stopRequested) stream.submitTransfer(status)
                continue
            }
            // Feedback slots follow the data slots, so this maps the native index back to 0 or 1.
            val fbBuf = stream.feedbackBuffers[status - stream.transferCount]
            if (fbBuf != null) {
                fbBuf.clear()
                fbBuf.get(stream.feedbackData, 0, stream.feedbackData.size)
                for (pkt in 0 until stream.feedbackPacketsPerTransfer) {
                    val pktStatus = stream.scratchLengths[2 + pkt * 2]
                    val pktLen = stream.scratchLengths[3 + pkt * 2]
                    // Packets that failed or returned fewer than 3 bytes are skipped.
                    if (pktStatus != 0 || pktLen < 3) continue
                    val base = stream.feedbackData
                    val off = pkt * stream.feedbackPacketBytes
                    // Little-endian: three bytes, plus the low four bits of a fourth byte when one
                    // is present.
                    var feedback = (base[off].toLong() and 0xFFL) or
                        (base[off + 1].toLong() and 0xFFL shl 8) or
                        (base[off + 2].toLong() and 0xFFL shl 16)
                    if (pktLen >= 4 && stream.feedbackPacketBytes >= 4) {
                        feedback = feedback or ((base[off + 3].toLong() and 0xFL) shl 24)
                    }
                    if (feedback == 0L) continue
                    // find the shift that brings the reported value near the nominal rate
                    feedback = if (stream.feedbackShift == Int.MIN_VALUE) {
                        // Example: with nominal 2890138, minRate is 2167604. A first report of
                        // 722534 doubles twice to 2890136, which is below maxRate 4335207, so
                        // shift becomes 2.
                        var shift = 0
                        var probe = feedback
                        var minRate = stream.nominalRate - stream.nominalRate / 4
                        while (probe < minRate) { probe = probe shl 1; shift++ }
                        var maxRate = stream.nominalRate + stream.nominalRate / 2
                        while (probe > maxRate) { probe = probe shr 1; shift-- }
                        stream.feedbackShift = shift
                        probe
                    } else if (stream.feedbackShift >= 0) feedback shl stream.feedbackShift
                    else feedback shr -stream.feedbackShift
                    // Accepted values run from 7/8 of nominal to feedbackLimit. A rejected value
                    // clears the shift so the next report probes again.
                    val minAccept = stream.nominalRate - stream.nominalRate / 8
                    if (feedback !in minAccept..stream.feedbackLimit) {
                        stream.rejectedReports++
                        stream.feedbackShift = Int.MIN_VALUE
                        continue
                    }
                    // submitTransfer reads this volatile value when it sizes the next data
                    // transfer.
                    stream.feedbackRate = feedback
                    stream.feedbackReports++
                    if (feedback < stream.minFeedbackRate) stream.minFeedbackRate = feedback
                    if (feedback > stream.maxFeedbackRate) stream.maxFeedbackRate = feedback
                }
            }
            // Feedback slot 0 or 1 is queued again for the next report.
            if (!stream.stopRequested) stream.submitFeedback(status - stream.transferCount)
        }
        // drain in-flight transfers
        var inFlight = 0
        // Asks the kernel to cancel every slot still flagged as out, counting each one.
        for (i in stream.submittedFlags.indices) {
            if (stream.submittedFlags[i]) {
                val handle = stream.handle.nativeHandle
                if (handle != 0L) {
                    UsbFsNative.nativeDiscard(handle, i)
                }
                inFlight++
            }
        }
        // Reaps the cancelled transfers for at most one second in 50 ms waits. Only slots still
        // flagged lower the count.
        val drainDeadline = stream.clock() + 1000
        while (inFlight > 0 && stream.clock() < drainDeadline) {
            val handle = stream.handle.nativeHandle
            val status = if (handle == 0L) -19
                else UsbFsNative.nativeReap(handle, 50, stream.scratchLengths)
            if (status >= 0) {
                if (status < stream.submittedFlags.size && stream.submittedFlags[status]) {
                    stream.submittedFlags[status] = false
                    inFlight--
                }
                continue
            }
            // A reap timeout keeps waiting; any other error ends the drain.
            if (status != -1000) break
        }
    }
    /** Checks the setup and allocates the transfers. Returns an error message, or null
     * when the stream is ready. */
    fun prepare(): String? {
        // Checks run in this order, and only the first failing one is reported.
        val preparationFailure: String? = when {
            alt.formatType != 1 -> "format type ${alt.formatType} is not PCM-like"
            frameSize <= 0 -> "no frame size"
            idleFrame.size != frameSize -> "idle frame of ${idleFrame.size} bytes for $frameSize-byte frames"
            alt.implicitFeedback -> "implicit feedback is not supported yet"
            !AudioSupport.fitsBandwidth(alt, sampleRate, highSpeed) ->
                "$sampleRate Hz does not fit: packets of ${alt.maxPacketBytes} bytes hold " +
                        "$maxFrames frames, $packetsPerSecond per second"
            else -> null
        }
        if (preparationFailure != null) {
            return preparationFailure
        }
        // Data slots 0 until transferCount get buffers of packetData.size bytes. On the first
        // failed allocation the method returns, leaving prepared false.
        for (index in 0 until transferCount) {
            val native = handle.nativeHandle
            val buffer = if (native == 0L) null
                    else UsbFsNative.nativeAllocate(native, index, alt.endpoint,
                            packetsPerTransfer, packetData.size)
            if (buffer == null) {
                return "could not reserve transfer $index"
            }
            transfers[index] = buffer
        }
        // Feedback slots are numbered after the data slots, each sized for one transfer of
        // feedback packets.
        for (index in 0 until feedbackTransferCount) {
            val native = handle.nativeHandle
            val buffer = if (native == 0L) null
                    else UsbFsNative.nativeAllocate(native, transferCount + index, alt.feedbackEndpoint,
                            feedbackPacketsPerTransfer, feedbackData.size)
            if (buffer == null) {
                return "could not reserve feedback transfer $index"
            }
            feedbackBuffers[index] = buffer
        }
        prepared = true
        return null
    }

    /**
     * True once the ring is empty and completed data transfers have caught up with the last submit
     * that carried real frames.
     */
    fun isDrained(): Boolean =
        synchronized(lock) { fillCount == 0 } && lastCompleted >= lastSubmitted

    fun describeStats(): String = buildString {
        append("$packetCount packets")
        if (measuredPackets > 1 && measureEnd > measureStart) {
            append(" (")
            // Example: 251 completions of 4-packet transfers over 1000 ms give 250 * 4 * 1000 /
            // 1000 = 1000 per second. The first completion only starts the span, so it is not
            // counted.
            append("%.0f".format(Locale.US,
                    (measuredPackets - 1) * packetsPerTransfer * 1000.0 / (measureEnd - measureStart)))
            append("/s measured, $packetsPerSecond expected)")
        }
        append(", $packetErrors packet errors")
        if (errorCounts.isNotEmpty()) {
            append(" ")
            // Each packet error code is printed with how many times it occurred.
            append(errorCounts.entries.joinToString(", ", "[", "]") { "${it.key}×${it.value}" })
        }
        if (hasFeedback) {
            if (feedbackReports > 0) {
                append(", feedback $feedbackReports reports " +
                        "${formatRate(minFeedbackRate)}-${formatRate(maxFeedbackRate)} Hz" +
                        " (last ${formatRate(feedbackRate)}, shift $feedbackShift)")
            } else {
                append(", no feedback received")
            }
            if (rejectedReports > 0) append(", $rejectedReports rejected")
        }
        append(", $underrunCount underruns")
        if (underrunFrames > 0) append(" ($underrunFrames frames)")
        append(", longest wait $maxWaitMs ms")
        if (timeoutCount > 0) append(", $timeoutCount timeouts")
    }


    fun submitFeedback(index: Int) {
        // Feedback slots are numbered after the data slots.
        val feedbackIndex = transferCount + index
        val native = handle.nativeHandle
        val status = if (native == 0L) -19
                else UsbFsNative.nativeSubmit(native, feedbackIndex, feedbackPacketsPerTransfer, feedbackLengths)
        // The slot is flagged only when the submit succeeded, so the drain waits only for queued
        // transfers.
        if (status >= 0) submittedFlags[feedbackIndex] = true
        if (status < 0) {
            // Without feedback the stream keeps its nominal rate.
            logger("feedback transfer refused (errno ${-status}); sending at the nominal rate")
        }
    }

    /** Takes up to [sampleCount] frames from the caller's thread. Blocks in timed waits
     * while the ring is full, so the caller matches the playback rate. */
    fun write(src: ByteArray, off: Int, sampleCount: Int, cancel: () -> Boolean): Int {
        var done = 0
        while (done < sampleCount) {
            // Returns -1 once the stream failed or was released, even if some frames were already
            // taken.
            if (failure != null || released) return -1
            val blocked = synchronized(lock) {
                // The number of whole frames that fit in the free space, up to what is still left
                // to write.
                val toWrite = min((ringBuffer.size - fillCount) / frameSize, sampleCount - done)
                if (toWrite > 0) {
                    var remaining = toWrite * frameSize
                    var input = off + done * frameSize
                    // Writing starts right after the filled bytes and wraps at the ring end.
                    var writePos = (readPos + fillCount) % ringBuffer.size
                    while (remaining > 0) {
                        val toCopy = min(remaining, ringBuffer.size - writePos)
                        System.arraycopy(src, input, ringBuffer, writePos, toCopy)
                        input += toCopy
                        remaining -= toCopy
                        writePos = (writePos + toCopy) % ringBuffer.size
                    }
                    fillCount += toWrite * frameSize
                    done += toWrite
                    false
                } else {
                    try {
                        // The wait is timed, so cancel and failure are checked again even when no
                        // notify comes.
                        lock.wait(20)
                    } catch (_: InterruptedException) {
                        // After an interrupt, the frames written so far are returned.
                        return done
                    }
                    true
                }
            }
            // Back off, but notice a switched-off player too.
            if (blocked && cancel()) {
                return done
            }
        }
        return done
    }
}
