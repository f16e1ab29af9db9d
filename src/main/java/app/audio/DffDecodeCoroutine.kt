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
 * Decodes the raw DSD data of a DFF stream (one byte of each of [frameSize] channels in turn, first
 * sample in the highest bit) to float PCM as DsfDecodeCoroutine does a DSF's, and writes it out
 * until the data ends, playback stops or a newer playback generation takes over. [streamRef] stands
 * at [dataOffset]; a third channel and more are not played.
 */
class DffDecodeCoroutine(
    private val module: NativeAudioDecoderModule,
    private val uri: String,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val frameSize: Int,
    private val dataOffset: Long,
    private val dataSize: Long,
    private val generation: Long,
    private val streamRef: Ref.ObjectRef<InputStream>,
    private val leftDecimators: Array<SampleRingBuffer>,
    private val rightDecimators: Array<SampleRingBuffer>,
) {
    suspend fun run(scope: CoroutineScope) {
        module.enterAudioThreadPriority()
        val eq = module.trackProcessor(uri)
        eq.setFormat(sampleRate, channelCount)
        val input = ByteArray(4096 * frameSize)
        val output = FloatArray(8192)
        val lState = ChannelState(FilterTables.msbFirstSignTable)
        val rState = ChannelState(FilterTables.msbFirstSignTable)
        val frames = dataSize / frameSize
        var consumed = 0L
        // Frames written since the last seek, and in all.
        var written = 0L
        var total = 0L
        var fill = 0
        // Writes what the buffer holds through the EQ and the tap; false when the output refuses it.
        fun flush(): Boolean {
            eq.processFloat(output, fill)
            module.tapFloat(output, fill, channelCount, sampleRate, written)
            if (module.writeOut(output, 0, fill, generation) < 0) return false
            written += fill / channelCount
            total += fill / channelCount
            fill = 0
            return true
        }
        try {
            decode@ while (scope.isActive && generation == module.playbackGeneration.get() && module.isPlaying) {
                if (module.isPaused) {
                    delay(100)
                    continue
                }
                val seekSeconds = module.pendingSeekSeconds
                if (seekSeconds >= 0) {
                    module.pendingSeekSeconds = -1.0
                    val duration = module.currentDuration
                    val frame = if (duration > 0) (frames * (seekSeconds / duration)).toLong().coerceIn(0L, frames) else 0L
                    consumed = frame * frameSize
                    streamRef.element.close()
                    val reopened = module.openUri(uri) ?: break
                    streamRef.element = reopened
                    module.skipFully(reopened, dataOffset + consumed)
                    lState.reset()
                    rState.reset()
                    leftDecimators.forEach { it.reset() }
                    rightDecimators.forEach { it.reset() }
                    eq.resetState()
                    module.flushTrackForSeek()
                    fill = 0
                    written = 0L
                    module.currentPosition = if (frames > 0) frame.toDouble() / frames * duration else 0.0
                    continue
                }
                val want = minOf(input.size.toLong(), dataSize - consumed).toInt()
                val got = if (want < frameSize) 0 else module.readUpTo(streamRef.element, input, want) / frameSize
                // A frame cut short at the end of the file is not played.
                if (got <= 0) break
                consumed += got.toLong() * frameSize
                if (frames > 0) module.currentPosition = consumed.toDouble() / dataSize * module.currentDuration
                for (f in 0 until got) {
                    var l = lState.sampleToFloat(input[f * frameSize].toInt() and 0xFF)
                    var r = if (frameSize >= 2) rState.sampleToFloat(input[f * frameSize + 1].toInt() and 0xFF) else l
                    var rejected = false
                    for (i in leftDecimators.indices) {
                        l = leftDecimators[i].push(l)
                        r = rightDecimators[i].push(r)
                        if (l.isNaN()) {
                            rejected = true
                            break
                        }
                    }
                    if (rejected) continue
                    output[fill++] = l
                    if (channelCount == 2) output[fill++] = r
                    if (fill >= output.size - 2 && !flush()) break@decode
                }
                // What is left after each read goes out too, so the data's last frames play.
                if (fill > 0 && !flush()) break
            }
        } finally {
            try { streamRef.element.close() } catch (_: Exception) {}
        }
        if (generation != module.playbackGeneration.get()) return
        val wasPlaying = module.isPlaying
        module.isPlaying = false
        Log.d("NativeAudioDecoder", "DFF playback complete, framesWritten=$total")
        if (!wasPlaying) return
        module.stopProgressReporting()
        when {
            total == 0L -> module.sendStateEvent("error", uri)
            !module.carryOn(generation, uri) -> {
                module.drainOutput(generation, written)
                module.sendStateEvent("ended", uri)
            }
        }
        if (!module.isPlaying) module.releaseWakeLock()
    }
}
