/*
 * Plays one track: it reads equal-length left and right byte streams from a DsdSource, pairs
 * consecutive bytes of each channel into a stereo frame through SampleWriter, and flushes each
 * 4096 frames to the AAudio sink or, without one, to the module's AudioTrack. run primes the
 * output with idle frames, then loops: every 250 ms it checks USB routing and volume, it applies
 * pending seeks between chunks, and it carries an odd trailing byte into the next read. Every
 * write goes through writeChunk, which resets the writer and advances a frame counter that the
 * final AudioTrack drain uses. The end state is reported only while this playback's generation is
 * still current.
 */
package app.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.pridenex.AAudioNative
import com.pridenex.NativeAudioDecoderModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref.LongRef

/**
 * Render loop: reads paired left/right bytes from [source], packs them into frames with a [SampleWriter]
 * and writes them to the AAudio [output] or, without one, to the module's AudioTrack. It runs until the
 * source ends, playback stops or a write fails, then drains the output and reports the end state.
 */
internal class PlaybackLoop(
    private val module: NativeAudioDecoderModule,
    private val encoding: Int,
    private val sampleRate: Int,
    private val generation: Long,
    private val output: AAudioSink?,
    private val trackId: String,
    private val audioManager: AudioManager?,
    private val source: DsdSource,
    private val playbackRate: Double,
    private val mediaUri: String,
) {
    /**
     * The helpers take all their state as parameters. The LongRef lets them advance the caller's
     * written-frame position.
     */
    companion object {
        /**
         * Writes [count] idle frames of 0x69, flushing every full chunk, then flushes the rest.
         * Returns false if a write failed and the loop should stop.
         */
        private fun feedBatch(
            writer: SampleWriter,
            output: AAudioSink?, floatBuffer: FloatArray?, cancel: CancelSignal,
            byteBuffer: ByteArray?, module: NativeAudioDecoderModule,
            bytesPerFrame: Int, generation: Long, trackId: String, mediaUri: String,
            position: LongRef,
            count: Int,
        ): Boolean {
            // Example: priming at 44100 Hz asks for 2205 frames, which is under one chunk, so
            // starting from an empty writer only the final writeChunk sends them.
            repeat(count) {
                writer.writeStereoFrame(105, 105, 105, 105)
                // The check also counts frames already buffered, so a flush happens as soon as the
                // writer holds 4096 frames in total.
                if (writer.count >= 4096 &&
                    !writeChunk(
                        writer,
                        output,
                        floatBuffer,
                        cancel,
                        byteBuffer,
                        module,
                        bytesPerFrame,
                        generation,
                        trackId,
                        mediaUri,
                        position,
                    )
                ) return false
            }
            // Flushes the remainder; writeChunk returns true at once when nothing is buffered.
            return writeChunk(
                writer,
                output,
                floatBuffer,
                cancel,
                byteBuffer,
                module,
                bytesPerFrame,
                generation,
                trackId,
                mediaUri,
                position,
            )
        }

        /** Flush the buffered frames through the output path; returns false if the loop should stop. [position]
         * advances by the frames of every successful write. */
        private fun writeChunk(
            writer: SampleWriter,
            output: AAudioSink?,
            floatBuffer: FloatArray?,
            cancel: CancelSignal,
            byteBuffer: ByteArray?,
            module: NativeAudioDecoderModule,
            bytesPerFrame: Int,
            generation: Long,
            trackId: String,
            mediaUri: String,
            position: LongRef,
        ): Boolean {
            // An empty writer counts as success, so callers can flush unconditionally.
            if (writer.count == 0) return true
            val result =
                when {
                    // The AAudio sink is given a frame count, not a sample or byte count, together
                    // with the cancel signal.
                    output != null && floatBuffer != null -> output.writeFloats(floatBuffer, 0, writer.count, cancel)
                    output != null && byteBuffer != null -> output.writeBytes(byteBuffer, 0, writer.count, cancel)
                    else -> {
                        // With neither a sink nor an AudioTrack there is nowhere to write; the
                        // loop is told to stop and nothing is logged.
                        val trackToWrite = module.audioTrack ?: return false
                        if (floatBuffer != null) {
                            // The float length is in samples, two per stereo frame, so 4096 frames
                            // are 8192 floats.
                            trackToWrite.write(floatBuffer, 0, writer.count * 2, AudioTrack.WRITE_BLOCKING)
                        } else {
                            // The length is bytesPerFrame per frame: 4096 frames are 32768 bytes,
                            // or 24576 when encoding is 21.
                            trackToWrite.write(
                                byteBuffer!!,
                                0,
                                bytesPerFrame * writer.count,
                                AudioTrack.WRITE_BLOCKING,
                            )
                        }
                    }
                }
            // The writer is reset before the result is checked, so a failed chunk is dropped, not
            // retried.
            val frames = writer.count
            writer.count = 0
            writer.writePos = 0
            if (result >= 0) {
                // Only a non-negative result advances position; a negative result is an error
                // code.
                position.element += frames
                return true
            }
            // A failure while cancelling is not logged, but it still stops the loop.
            if (!cancel.isCancelled) {
                // -899 is AAUDIO_ERROR_DISCONNECTED
                if (output != null && result == -899) {
                    module.dopOutputLost(generation, trackId, "its AAudio stream was disconnected")
                    // The disconnect is handed to dopOutputLost, and returning true keeps the
                    // caller from treating it as a failed write.
                    return true
                }
                val reason =
                    when {
                        // When AAudio is available, its text for the result code is used; any
                        // Throwable from that lookup falls back to the plain number.
                        output != null && AAudioNative.available ->
                            try {
                                AAudioNative.nativeResultText(result)
                            } catch (e: Throwable) {
                                "AAudio result $result"
                            }
                        output != null -> "AAudio unavailable"
                        else -> "AudioTrack error $result"
                    }
                AudioReport.log("NativeAudioDecoder", "$mediaUri: write failed ($reason)")
            }
            return false
        }
    }

    /**
     * The loop ends when scope is cancelled. The source is closed in every case, and only a
     * playback whose generation is still current reports an end state.
     */
    suspend fun run(scope: CoroutineScope) {
        module.enterAudioThreadPriority()
        val writer = SampleWriter(encoding)
        val floatBuffer = writer.floatBuffer
        val byteBuffer = writer.byteBuffer
        // A read of up to 8192 bytes per channel yields up to 4096 frames.
        val readL = ByteArray(8192)
        val readR = ByteArray(8192)
        // Packed 24-bit PCM uses 3 bytes per sample, so 6 per stereo frame; every other encoding
        // is written as 8 bytes per frame.
        val bytesPerFrame = if (encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED) 6 else 8
        val cancel = CancelCheck(generation, module)
        // Set when a write or idle batch fails. It ends the loop and turns the final report into
        // an error.
        var streamEnded = false
        val position = LongRef()
        // Counts byte pairs per channel that were read from the source; zero at the end means an
        // error is reported.
        var framesRead = 0L

        try {
            // Prime the output with idle frames before the first source read.
            if (!feedBatch(
                    writer,
                    output,
                    floatBuffer,
                    cancel,
                    byteBuffer,
                    module,
                    bytesPerFrame,
                    generation,
                    trackId,
                    mediaUri,
                    position,
                    count = sampleRate / 20,
                )
            ) {
                streamEnded = true
            }

            // -1 means no byte is carried; otherwise the value is 0 to 255, taken from the
            // previous read's odd tail.
            var pendingLeft = -1
            var pendingRight = -1
            // Zero makes the first check run on the first pass.
            var nextRouteCheckMs = 0L

            // Each pass re-checks cancellation, generation and isPlaying, so a stop or a newer
            // playback ends the loop at the next pass.
            while (!streamEnded && scope.isActive && generation == module.playbackGeneration.get() && module.isPlaying) {
                if (module.isPaused) {
                    // While paused nothing is written, and the condition is still re-checked every
                    // 100 ms.
                    kotlinx.coroutines.delay(100)
                    continue
                }

                // Every 250 ms: the output must still be routed to a USB device, and DoP must still
                // have the full media volume it needs.
                val now = System.currentTimeMillis()
                if (now >= nextRouteCheckMs) {
                    nextRouteCheckMs = now + 250
                    // The sink's device comes from the module; without a sink,
                    // AudioTrack.routedDevice is read, and any exception gives null, which skips
                    // the USB check.
                    val dopRouted = output?.let(module::routedDeviceOf) ?: module.audioTrack?.run {
                        runCatching { routedDevice }.getOrNull()
                    }
                    if (dopRouted != null && !AudioReport.isUsbDevice(dopRouted)) {
                        module.dopOutputLost(generation, trackId, "Android moved it to ${AudioReport.describeDevice(dopRouted)}")
                        // continue skips this pass's read and returns to the loop condition.
                        continue
                    }
                    // Only applies when the module marks DoP as needing full volume.
                    if (module.dopNeedsFullVolume && module.belowFullVolume(audioManager)) {
                        module.dopOutputLost(
                            generation,
                            trackId,
                            "the media volume left its maximum, and Android's mixer would scale the DoP markers away",
                            "dop-needs-pcm",
                        )
                        continue
                    }
                }

                // A seek requested while playing is applied here, between chunks.
                val target = module.pendingSeekSeconds
                // A negative value means no seek is pending.
                if (target >= 0) {
                    module.pendingSeekSeconds = -1.0
                    // Seconds are scaled by playbackRate and the low bit is cleared, so the
                    // request is always even: 1.5 s at rate 1000 is 1500, and an odd 1501 would
                    // become 1500.
                    val frame = source.seek((target * playbackRate).toLong() and 1L.inv())
                    // Frames buffered before the seek are discarded and the writer's phase flag is
                    // cleared.
                    writer.count = 0
                    writer.writePos = 0
                    writer.phase = false
                    // After the track flush, position counts only frames written since the seek.
                    position.element = 0
                    module.flushTrackForSeek()
                    // The position comes from the frame the source returned, which can differ from
                    // the requested target.
                    module.currentPosition = frame / playbackRate
                    // A shorter idle batch of sampleRate/50 frames goes out before the first data
                    // after a seek.
                    if (!feedBatch(
                            writer,
                            output,
                            floatBuffer,
                            cancel,
                            byteBuffer,
                            module,
                            bytesPerFrame,
                            generation,
                            trackId,
                            mediaUri,
                            position,
                            count = sampleRate / 50,
                        )
                    ) {
                        streamEnded = true
                    }
                    // A carried byte belongs to the old position, so it is dropped.
                    pendingLeft = -1
                    pendingRight = -1
                    continue
                }

                val byteCount = source.read(readL, readR, readL.size)
                // A zero or negative count ends the loop without setting streamEnded, so the tail
                // flush below still runs.
                if (byteCount <= 0) break
                var sampleIdx = 0

                // A byte left over from the previous read starts this one.
                if (pendingLeft >= 0) {
                    // Example: the previous read ended with byte a and this read starts with b, so
                    // a and b form one frame and pairing resumes at index 1.
                    writer.writeStereoFrame(
                        pendingLeft,
                        readL[0].toInt() and 0xFF,
                        pendingRight,
                        readR[0].toInt() and 0xFF,
                    )
                    pendingLeft = -1
                    sampleIdx = 1
                }

                // With byteCount 8 and sampleIdx 1, this writes frames from indices 1-2, 3-4 and
                // 5-6 and leaves index 7 for the carry.
                while (sampleIdx + 1 < byteCount) {
                    writer.writeStereoFrame(
                        leftHigh = readL[sampleIdx].toInt() and 0xFF,
                        leftLow = readL[sampleIdx + 1].toInt() and 0xFF,
                        rightHigh = readR[sampleIdx].toInt() and 0xFF,
                        rightLow = readR[sampleIdx + 1].toInt() and 0xFF,
                    )
                    sampleIdx += 2
                    // Flushing at 4096 frames keeps the same chunk size as feedBatch.
                    if (writer.count >= 4096) {
                        if (!writeChunk(
                                writer,
                                output,
                                floatBuffer,
                                cancel,
                                byteBuffer,
                                module,
                                bytesPerFrame,
                                generation,
                                trackId,
                                mediaUri,
                                position,
                            )
                        ) {
                            streamEnded = true
                            // This only leaves the inner loop; the check below leaves the outer
                            // one.
                            break
                        }
                    }
                }
                if (streamEnded) break

                // An odd trailing byte per channel is carried into the next read.
                if (sampleIdx < byteCount) {
                    pendingLeft = readL[sampleIdx].toInt() and 0xFF
                    pendingRight = readR[sampleIdx].toInt() and 0xFF
                }
                // Integer division ignores the odd byte; the count only serves the zero test at
                // the end.
                framesRead += byteCount / 2
                // The position follows the source's read position, not the frames written.
                module.currentPosition = source.position / playbackRate
            }
            // Flush the carried byte padded with 0x69, then the buffered frames and a tail of idle frames.
            if (!streamEnded && generation == module.playbackGeneration.get() && module.isPlaying) {
                pendingLeft.takeIf { it >= 0 }?.let { writer.writeStereoFrame(it, 0x69, pendingRight, 0x69) }
                if (writeChunk(
                        writer,
                        output,
                        floatBuffer,
                        cancel,
                        byteBuffer,
                        module,
                        bytesPerFrame,
                        generation,
                        trackId,
                        mediaUri,
                        position,
                    )
                ) {
                    // A failure of the sampleRate/10 idle tail also turns the end into an error.
                    if (!feedBatch(writer, output, floatBuffer, cancel, byteBuffer, module, bytesPerFrame, generation, trackId, mediaUri, position, count = sampleRate / 10)) {
                        streamEnded = true
                    }
                } else {
                    streamEnded = true
                }
            }
        } finally {
            // finally closes the source even when the coroutine is cancelled or a write throws.
            source.close()
        }

        // A newer playback owns the module state, so this one reports nothing.
        if (generation != module.playbackGeneration.get()) return
        val loopWasPlaying = module.isPlaying
        module.isPlaying = false
        // If isPlaying was already false, the stop came from elsewhere and no end event is sent
        // here.
        if (!loopWasPlaying) return
        module.stopProgressReporting()
        if (framesRead == 0L || streamEnded) {
            // Nothing was read, or a write failed: report an error instead of a natural end.
            module.sendStateEvent("error", trackId)
            module.releaseWakeLock()
            return
        }
        // The AudioTrack drain gets position.element, the frames written since the start or the
        // last seek.
        if (output == null) {
            module.drainAudioTrack(generation, position.element)
            module.sendStateEvent("ended", trackId)
            module.releaseWakeLock()
            return
        }
        // The AAudio drain is given only the generation.
        module.drainAAudio(generation)
        module.sendStateEvent("ended", trackId)
        module.releaseWakeLock()
    }
}
