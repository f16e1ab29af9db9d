package app.audio

import android.media.MediaCodec
import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Decodes the track until cancellation, a newer playback generation, isPlaying turning false or
 * output end of stream, whichever comes first.
 */
internal suspend fun NativeAudioDecoderModule.wmaDecodeCoroutine(
    trackId: String, params: WmaStreamInfo,
    generation: Long, source: AsfDemuxer, codec: MediaCodec
) {
    enterAudioThreadPriority()
    val processor = trackProcessor(trackId)
    processor.setFormat(params.sampleRate, params.channels)

    val bufferInfo = MediaCodec.BufferInfo()
    // 16-bit PCM: stereo gives 4 bytes per frame, so a 4096-byte buffer is 1024 frames.
    val bytesPerFrame = 2 * params.channels
    var inputEos = false
    var outputEos = false
    var totalSamplesWritten = 0L
    var totalFramesPlayed = 0L
    var consecutiveTimeouts = 0

    try {
        while (currentCoroutineContext().isActive && generation == playbackGeneration.get() && isPlaying && !outputEos) {
            // While paused, polls every 100 ms without feeding or draining the codec.
            if (isPaused) { delay(100); continue }

            // Honor a pending seek: reposition the demuxer, flush the codec and the track,
            // and decode from there.
            val seekSeconds = pendingSeekSeconds
            if (seekSeconds >= 0) {
                // Cleared before seeking so a request is handled only once.
                pendingSeekSeconds = -1.0
                currentPosition = source.seekTo(seekSeconds)
                try { codec.flush() } catch (_: Exception) {}
                processor.resetState()      // drop stale processor state from before the seek
                flushTrackForSeek()
                // Frame positions restart at 0 after a seek, and input feeding resumes after the
                // flush.
                totalFramesPlayed = 0; inputEos = false; outputEos = false; consecutiveTimeouts = 0
                continue
            }

            if (!inputEos) {
                // A 10 ms timeout keeps each round short, so pause, seek and generation changes
                // are noticed quickly.
                val inId = codec.dequeueInputBuffer(10000)
                if (inId >= 0) {
                    val sample = source.nextSample()
                    if (sample == null) {
                        codec.queueInputBuffer(inId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEos = true
                    } else {
                        val buf = codec.getInputBuffer(inId)
                        if (buf != null) {
                            buf.clear()
                            if (sample.data.size > buf.capacity()) {
                                // Frame bigger than the codec buffer — drop it rather than overflow.
                                codec.queueInputBuffer(inId, 0, 0, sample.timeUs, 0)
                            } else {
                                buf.put(sample.data)
                                codec.queueInputBuffer(inId, 0, sample.data.size, sample.timeUs, 0)
                            }
                        }
                    }
                }
            }

            val outId = codec.dequeueOutputBuffer(bufferInfo, 10000)
            when {
                outId >= 0 -> {
                    val outBuf = codec.getOutputBuffer(outId)
                    if (outBuf != null && bufferInfo.size > 0) {
                        val pcmData = ByteArray(bufferInfo.size)
                        outBuf.position(bufferInfo.offset)
                        outBuf.get(pcmData)
                        outBuf.clear()
                        processor.processPcm16(pcmData, pcmData.size)
                        val framePos = totalFramesPlayed
                        tapPcm16(pcmData, pcmData.size, params.channels, params.sampleRate, framePos)
                        // A negative result from the write ends decoding; the buffer is handed
                        // back to the codec first.
                        if (writeOut(pcmData, 0, pcmData.size, generation) < 0) {
                            codec.releaseOutputBuffer(outId, false)
                            break
                        }
                        val frames = pcmData.size / bytesPerFrame
                        totalSamplesWritten += frames
                        totalFramesPlayed += frames
                    }
                    // Derive the position from the output buffer's own timestamp.
                    val position = bufferInfo.presentationTimeUs / 1_000_000.0
                    // A zero timestamp leaves the position as it is rather than jumping back to
                    // the start.
                    if (position > 0) currentPosition = position
                    codec.releaseOutputBuffer(outId, false)
                    consecutiveTimeouts = 0
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEos = true
                }
                outId in -3..-1 -> {
                    // No output buffer this round (buffers changed, format changed or try again later).
                    // Once all input is queued, count this as no-progress so a codec that never
                    // signals end of stream can't keep the loop running forever.
                    if (inputEos) {
                        // Each idle round waits up to 10 ms for output, so 200 rounds is about 2
                        // seconds without any output before the stream counts as ended.
                        consecutiveTimeouts++
                        if (consecutiveTimeouts > 200) outputEos = true
                    }
                }
            }
        }
    } finally {
        // Runs on cancellation and exceptions too; codec errors are swallowed so the source is
        // still closed.
        try { codec.stop() } catch (_: Exception) {}
        try { codec.release() } catch (_: Exception) {}
        source.close()
    }

    // Only the current playback finalizes; a superseded task must not touch the session state.
    if (generation != playbackGeneration.get()) {
        Log.d("NativeAudioDecoder", "WMA decode superseded — exiting silently")
        return
    }

    // Read before clearing, so a playback that was already stopped elsewhere sends no end event.
    val wasPlaying = isPlaying
    isPlaying = false
    Log.d("NativeAudioDecoder", "WMA playback complete, framesWritten=$totalSamplesWritten")

    if (wasPlaying) {
        stopProgressReporting()
        if (totalSamplesWritten == 0L) {
            // Nothing was ever written: the codec never produced output — report it instead of
            // looking like a clean track end.
            sendStateEvent("error", trackId, "the WMA decoder produced no audio")
        } else if (!carryOn(generation, trackId)) {
            // Drain the remaining output before reporting the end.
            drainOutput(generation, totalFramesPlayed)
            sendStateEvent("ended", trackId)
        }
        // Release the wake lock only if playback was not restarted meanwhile.
        if (!isPlaying) releaseWakeLock()
    }
}
