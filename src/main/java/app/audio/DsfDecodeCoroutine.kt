package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import dsd.ChannelState
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Decodes the DSD data of a DSF stream to float PCM, runs it through the per-channel effect
 * chains and the track processor, and writes it out until the data ends, playback stops or a
 * newer playback generation takes over.
 */
class DsfDecodeCoroutine(
    private val module: NativeAudioDecoderModule,
    private val uri: String,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val blockSize: Int,
    private val frameSize: Int,
    private val dsdDataSize: Long,
    /** DSD bytes of each channel that hold samples; the rest of its last block is padding. */
    private val sampleBytes: Long,
    private val generation: Long,
    private val streamRef: Ref.ObjectRef<InputStream>,
    private val headerSize: Int,
    private val leftDecimators: Array<SampleRingBuffer>,
    private val rightDecimators: Array<SampleRingBuffer>,
) {
    suspend fun run(scope: CoroutineScope) {
        // Priority is raised before any setup so every read and write of this loop runs at audio
        // priority.
        module.enterAudioThreadPriority()

        val eq = module.trackProcessor(uri)
        eq.setFormat(sampleRate, channelCount)

        // Holds one block per channel: left bytes at 0 until blockSize, right bytes from blockSize
        // on.
        val inputBuffer = ByteArray(blockSize * frameSize)
        val outputBuffer = FloatArray(8192)
        val lState = ChannelState(FilterTables.lsbFirstSignTable)
        val rState = ChannelState(FilterTables.lsbFirstSignTable)

        var dataConsumed = 0L
        var samplesWritten = 0L
        var samplesSinceSeek = 0L
        var outFill = 0

        try {
            decode@ while (scope.isActive) {
                // Checked before every chunk, so a stop or a newer generation ends decoding within
                // one buffer.
                if (generation != module.playbackGeneration.get() || !module.isPlaying) break
                if (module.isPaused) {
                    // While paused nothing is read; the pause state is polled every 100 ms.
                    delay(100); continue
                }
                var fetchOffset = dataConsumed
                val seekSeconds = module.pendingSeekSeconds
                if (seekSeconds >= 0) {
                    // A negative value means no seek is pending, so clearing it first makes each
                    // request run once.
                    module.pendingSeekSeconds = -1.0
                    val duration = module.currentDuration
                    // Seeks map time to bytes linearly: 30 s of 120 s over 1,000,000 bytes gives
                    // 250,000, which an 8192-byte buffer aligns down to 245,760.
                    val targetOffset = if (duration > 0.0) (dsdDataSize * (seekSeconds / duration)).toLong()
                    else 0L
                    dataConsumed = targetOffset.coerceIn(0L, dsdDataSize)
                    // Block-align so the first byte we read is the first byte of a per-channel run.
                    if (inputBuffer.isNotEmpty()) dataConsumed -= dataConsumed % inputBuffer.size
                    fetchOffset = dataConsumed
                    var seekStreamFailure: Exception? = null
                    var seekReached = true
                    try {
                        streamRef.element.close()
                        val newStream = module.openUri(uri) ?: run { seekReached = false; null }
                        if (newStream != null) {
                            streamRef.element = newStream
                            // Skips the header, 12 more bytes and the aligned data offset; a skip
                            // that returns 0 or less reads one byte, and the stream's end stops it.
                            var toSkip = headerSize + 12L + fetchOffset
                            while (toSkip > 0) {
                                val skipped = streamRef.element.skip(toSkip)
                                if (skipped <= 0 && streamRef.element.read() < 0) break
                                toSkip -= maxOf(skipped, 1L)
                            }
                        }
                    } catch (ex: Exception) {
                        seekStreamFailure = ex
                    }
                    // The stream could not be reopened, so decoding stops here.
                    if (!seekReached) break
                    var failure = seekStreamFailure
                    if (failure == null) {
                        try {
                            // Filter, effect and EQ history from the old position is dropped so it
                            // doesn't carry into audio after the seek.
                            lState.reset(); rState.reset()
                            leftDecimators.forEach { it.reset() }; rightDecimators.forEach { it.reset() }
                            eq.resetState()
                            module.flushTrackForSeek(); outFill = 0
                            module.currentPosition =
                                if (dsdDataSize > 0) (dataConsumed.toDouble() / dsdDataSize.toDouble()) * module.currentDuration else 0.0
                        } catch (ex: Exception) {
                            failure = ex
                            outFill = 0
                        }
                    }
                    if (failure != null) {
                        // A stream that failed to reopen or skip is closed or misplaced, so its
                        // failure ends decoding.
                        if (seekStreamFailure != null) {
                            throw seekStreamFailure
                        }
                        Log.e("NativeAudioDecoder", "DSF seek failed: ${failure.message}"); module.flushTrackForSeek()
                    }
                    // Tap positions count from zero again after a seek; samplesWritten keeps
                    // counting for the end-of-track check.
                    samplesSinceSeek = 0L
                    continue
                }

                // A full buffer is read unless between 1 byte and one buffer of data remains.
                val toRead = (dsdDataSize - fetchOffset).let {
                    if (it >= 1L && it < inputBuffer.size) it.toInt() else inputBuffer.size
                }
                if (dsdDataSize - fetchOffset <= 0) break
                val bytesRead = module.readUpTo(streamRef.element, inputBuffer, toRead)
                if (bytesRead <= 0) break
                dataConsumed = fetchOffset + bytesRead
                if (dsdDataSize > 0) module.currentPosition = (dataConsumed.toDouble() / dsdDataSize.toDouble()) * module.currentDuration
                val blocks = bytesRead / frameSize
                // The padding that fills each channel's last block is not played.
                for (b in 0 until minOf(blockSize.toLong(), blocks.toLong(), sampleBytes - fetchOffset / frameSize).toInt()) {
                    val lByte = inputBuffer[b].toInt() and 0xFF
                    // Mono input feeds the left byte to both channels.
                    val rByte = if (frameSize >= 2) inputBuffer[blockSize + b].toInt() and 0xFF else lByte
                    var l = lState.sampleToFloat(lByte)
                    var r = rState.sampleToFloat(rByte)
                    // Run both channels through their effect chains; a NaN on the left drops the sample.
                    var rejected = false
                    for (i in leftDecimators.indices) {
                        l = leftDecimators[i].push(l); r = rightDecimators[i].push(r)
                        if (l.isNaN()) { rejected = true; break }
                    }
                    if (rejected) continue
                    outputBuffer[outFill++] = l; if (channelCount == 2) outputBuffer[outFill++] = r
                    // Flushing at size - 2 keeps room for one more stereo pair, so the buffer
                    // never overflows.
                    if (outFill >= outputBuffer.size - 2) {
                        eq.processFloat(outputBuffer, outFill)
                        module.tapFloat(outputBuffer, outFill, channelCount, sampleRate,
                            samplesSinceSeek / channelCount)
                        // A negative write result stops all decoding, not just this block.
                        if (module.writeOut(outputBuffer, 0, outFill, generation) < 0) break@decode
                        samplesWritten += outFill; samplesSinceSeek += outFill; outFill = 0
                    }
                }

                // The remainder is written after every read, so no output waits across a pause or
                // seek.
                if (outFill > 0) {
                    eq.processFloat(outputBuffer, outFill)
                    module.tapFloat(outputBuffer, outFill, channelCount, sampleRate,
                        samplesSinceSeek / channelCount)
                    if (module.writeOut(outputBuffer, 0, outFill, generation) < 0) break
                    samplesWritten += outFill; samplesSinceSeek += outFill; outFill = 0
                }
            }
        } catch (e: Throwable) {
            // The stream is closed on any exception, including cancellation, before it is
            // rethrown.
            try { streamRef.element.close() } catch (_: Exception) {}
            throw e
        }

        try { streamRef.element.close() } catch (_: Exception) {}
        if (generation != module.playbackGeneration.get()) {
            // A newer generation owns the playback state, so nothing is changed or reported.
            Log.d("NativeAudioDecoder", "DSF decode superseded — exiting silently"); return
        }
        // Captured before clearing: if playback was already stopped, no events are sent.
        val wasPlaying = module.isPlaying; module.isPlaying = false
        Log.d("NativeAudioDecoder", "DSF playback complete, framesWritten=$samplesWritten")
        if (!wasPlaying) return
        module.stopProgressReporting()
        when {
            // When carryOn returns true, no event is sent here.
            samplesWritten == 0L -> module.sendStateEvent("error", uri)
            !module.carryOn(generation, uri) -> { module.drainOutput(generation, samplesSinceSeek / channelCount); module.sendStateEvent("ended", uri) }
        }
        // The wake lock is kept if something set isPlaying again during the calls above.
        if (!module.isPlaying) module.releaseWakeLock()
    }
}
