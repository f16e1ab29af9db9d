/*
 * Copies compressed samples from a MediaExtractor into an FFmpeg decoder, then drains decoded
 * float PCM through the track processor and tap and writes it out. Output is an AudioTrack or a
 * USB stream, opened on the first decoded block. Each pass polls state shared through the module:
 * generation, isPlaying, isPaused and pendingSeekSeconds. Afterwards the decoder and extractor are
 * released. Only if the generation is still current does the run report an error, carry on, or
 * drain and report the end.
 */
package app.audio

import android.media.AudioFormat
import android.media.MediaExtractor
import android.util.Log
import androidx.media3.common.C
import com.pridenex.NativeAudioDecoderModule
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.nio.ByteBuffer
import kotlin.coroutines.coroutineContext
import kotlin.math.max

/**
 * FFmpeg software decode loop: [run] until end-of-stream, seek-aware,
 * generation-guarded, finalizes EOF inline.
 */
class FfmpegDecodeJob(
    private val module: NativeAudioDecoderModule,
    private val sourceId: String,
    private val generation: Long,
    private val extractor: MediaExtractor,
    private val decoder: FfmpegDecoder,
    private val trackLabel: String,
) {
    /**
     * If the coroutine is cancelled inside delay, the exception skips the reporting after the
     * loop; the finally block still releases decoder and extractor.
     */
    suspend fun run() {
        module.enterAudioThreadPriority()

        // Counts frames over the whole run and is never reset on seek; zero at the end means the
        // error path.
        var framesWritten = 0L
        // Set only when output could not be opened for the current generation; it then takes
        // priority over the ended path.
        var outputNotReady: String? = null
        // Frame index handed to the tap; restarts at zero after a seek.
        var tapFrameIndex = 0L
        // 1 shl 18 = 262,144 bytes on the heap, so array() exposes the backing store that is
        // copied into decoder input.
        val sampleBuffer = ByteBuffer.allocate(1 shl 18)
        val sampleBytes = sampleBuffer.array()
        var inputExhausted = false
        var playbackEnded = false
        var outputReady = false
        var channelCount = 0
        var sampleRate = 0
        // One processor for the track's whole lifetime; its state is reset on seek.
        val processor = module.trackProcessor(sourceId)
        try {
            decode@ while (coroutineContext.isActive) {
                // A bumped generation or a cleared isPlaying ends this run on the next pass.
                if (generation != module.playbackGeneration.get() || !module.isPlaying) break
                if (playbackEnded) break
                if (module.isPaused) {
                    // While paused the decoder is left alone and state is polled every 100 ms.
                    delay(100L)
                    continue
                }

                // Seek support for FFmpeg: there's no real byte position, so sample
                // time plays the "logical position" role.
                val seekTimeSec = module.pendingSeekSeconds
                // A negative value means no seek is pending.
                if (seekTimeSec >= 0.0) {
                    module.pendingSeekSeconds = -1.0
                    // Seconds to microseconds, e.g. 12.5 s gives 12,500,000 µs; the closest sync
                    // sample may land before the requested time.
                    extractor.seekTo((seekTimeSec * 1_000_000).toLong(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    decoder.simpleDecoder.flush()
                    // sampleTime is -1 past the end, so max clamps the position to 0.
                    module.currentPosition = max(0L, extractor.sampleTime) / 1_000_000.0
                    // Clear the processor's state before the post-seek audio lands
                    // and restart the tap's frame index.
                    processor.resetState()
                    // Only flush an output that has actually been opened.
                    if (outputReady) module.flushTrackForSeek()
                    tapFrameIndex = 0L
                    // Clearing this lets input resume after a seek that follows an already queued
                    // end-of-stream.
                    if (inputExhausted) inputExhausted = false
                    continue
                }

                // Feed the decoder until it has no free input buffer or the input ends.
                while (!inputExhausted) {
                    // A negative size means the extractor has no more samples.
                    val sampleSize = extractor.readSampleData(sampleBuffer, 0)
                    if (sampleSize < 0) {
                        // With no free input buffer the end-of-stream is not sent yet;
                        // inputExhausted stays false, so the next pass retries.
                        val inputBuffer = decoder.simpleDecoder.dequeueInputBuffer() ?: break
                        // End-of-stream flag
                        inputBuffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM)
                        decoder.simpleDecoder.queueInputBuffer(inputBuffer)
                        inputExhausted = true
                    } else {
                        // Read before advance(), which moves to the next sample.
                        val timeUs = extractor.sampleTime
                        // On break advance() is skipped, so the same sample is read again on the
                        // next pass.
                        val inputBuffer = decoder.simpleDecoder.dequeueInputBuffer() ?: break
                        inputBuffer.ensureSpaceForWrite(sampleSize)
                        inputBuffer.data!!.put(sampleBytes, 0, sampleSize)
                        inputBuffer.timeUs = timeUs
                        // Sets limit to the bytes written and position to zero for the decoder.
                        inputBuffer.flip()
                        decoder.simpleDecoder.queueInputBuffer(inputBuffer)
                        extractor.advance()
                    }
                }

                // Drain every decoded block that is ready.
                var gotOutput = false
                while (true) {
                    // A negative count marks end of stream; zero means no block is ready.
                    val sampleCount = decoder.readOutput()
                    if (sampleCount < 0) {
                        playbackEnded = true
                        break
                    }
                    if (sampleCount == 0) break

                    // Setup audio output on first successful decode
                    if (!outputReady) {
                        channelCount = decoder.channelCount()
                        sampleRate = decoder.sampleRate()
                        val channelMask = module.pcmChannelMask(channelCount)
                        // A zero channel count, rate or mask leaves opened false.
                        val opened = if (channelCount > 0 && sampleRate > 0 && channelMask != 0) {
                            if (!module.usbDriverOutput) {
                                val bufferSize = module.audioBufferSizeFor(sampleRate, channelMask, AudioFormat.ENCODING_PCM_FLOAT)
                                val track = module.newAudioTrack("FFmpeg", sampleRate, channelMask, AudioFormat.ENCODING_PCM_FLOAT, bufferSize)
                                val published = module.publishTrack(generation, track, sourceId, AudioReport.encodingName(AudioFormat.ENCODING_PCM_FLOAT))
                                if (published) {
                                    module.logTrackOpened("FFmpeg", sampleRate, channelMask, AudioFormat.ENCODING_PCM_FLOAT, bufferSize)
                                }
                                published
                            } else {
                                // USB driver output
                                val format = UsbOutput.pcmFormat(module.reactContext, sampleRate, channelCount)
                                val stream = if (format != null) {
                                    UsbOutput.openOutput(module.reactContext, format, channelCount, 4, "FFmpeg")
                                } else {
                                    null
                                }
                                // Publishing is attempted only when a stream was opened.
                                stream != null && module.publishStreamOutput(generation, stream, sourceId, AudioReport.encodingName(AudioFormat.ENCODING_PCM_FLOAT))
                            }
                        } else {
                            false
                        }
                        if (!opened) {
                            // A superseded run keeps this null, so it exits without an error
                            // event.
                            outputNotReady = if (generation == module.playbackGeneration.get()) {
                                "no output for $trackLabel at $sampleRate Hz, $channelCount ch"
                            } else {
                                null
                            }
                            // Leaves the outer loop, so no further input is fed.
                            break@decode
                        }
                        AudioReport.log("NativeAudioDecoder", "FFmpeg: $trackLabel $sampleRate Hz $channelCount ch, float")
                        // The processor gets the format before its first processFloat call.
                        processor.setFormat(sampleRate, channelCount)
                        module.logEq()
                        outputReady = true
                    }

                    val samples = decoder.samples
                    // Process the decoded floats, feed the tap, then write them out.
                    processor.processFloat(samples, sampleCount)
                    module.tapFloat(samples, sampleCount, channelCount, sampleRate, tapFrameIndex)
                    val position = decoder.timeUs
                    module.currentPosition = position.toDouble() / 1_000_000.0

                    // A negative write result stops decoding; this block is not counted as
                    // written.
                    if (module.writeOut(samples, 0, sampleCount, generation) < 0) {
                        break@decode
                    }

                    // For example, 1,024 samples at 2 channels add 512 frames.
                    framesWritten += sampleCount / channelCount
                    tapFrameIndex += sampleCount / channelCount
                    gotOutput = true
                }
                // Back off 2 ms when a pass decoded nothing, instead of spinning.
                if (!gotOutput && !playbackEnded) {
                    delay(2)
                }
            }
        } finally {
            // Each release is guarded separately, so a failing decoder release still lets the
            // extractor be released.
            try { decoder.release() } catch (ignored: Throwable) {}
            try { extractor.release() } catch (ignored: Throwable) {}
        }

        // If a newer generation has taken over, exit silently WITHOUT sending any
        // JS events — the native pipeline is managed by the new loop.
        if (generation != module.playbackGeneration.get()) {
            Log.d("NativeAudioDecoder", "FFmpeg decode superseded — exiting silently")
            return
        }

        // Captured before clearing: a run stopped by isPlaying going false sends no ended or
        // no-audio event.
        val wasPlaying = module.isPlaying
        module.isPlaying = false
        Log.d("NativeAudioDecoder", "FFmpeg playback complete, framesWritten=$framesWritten")
        module.stopProgressReporting()
        if (outputNotReady != null) {
            AudioReport.log("NativeAudioDecoder", "FFmpeg: $outputNotReady")
            module.sendStateEvent("error", track = sourceId, message = outputNotReady)
        } else if (wasPlaying) {
            // The loop ran without writing a single frame, so this is reported as an error.
            if (framesWritten == 0L) {
                module.sendStateEvent("error", track = sourceId, message = "FFmpeg produced no audio for $trackLabel")
            } else if (!module.carryOn(generation, sourceId)) {
                // Let the output play itself empty before reporting the end.
                module.drainOutput(generation, tapFrameIndex)
                // Sent only after drain and only when carryOn returned false.
                module.sendStateEvent("ended", track = sourceId)
            }
        }
        // Only release the wake lock when playback has not been restarted meanwhile.
        if (!module.isPlaying) module.releaseWakeLock()
    }
}
