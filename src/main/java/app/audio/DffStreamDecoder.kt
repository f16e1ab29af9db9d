/*
 * Plays DST-compressed DFF audio by reading the stream chunk by chunk from format.dataOffset,
 * passing each DSTF chunk to the native decoder, then scaling, filtering and writing the samples
 * out in batches. decodeLoop drives everything. findFrameOffset and appendOffset share a table of
 * chunk offsets indexed by frame number, which is filled in order as frames are played or scanned,
 * so a seek to a frame already visited is a direct lookup. Seeks are read from
 * module.pendingSeekSeconds at the top of each pass. Afterwards the loop reports an error, hands
 * over through carryOn, or drains and reports ended.
 */
package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import com.pridenex.WmaSoftDecoder
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Decodes DSTF chunks from the stream held in streamRef and writes interleaved float samples at
 * sampleRate. It owns decoderHandle and the streamRef stream, and both are released when decodeLoop
 * exits, however it exits.
 */
class DffStreamDecoder(
    private val module: NativeAudioDecoderModule,
    private val uri: String,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val dataSize: Int,
    private val frameRate: Int,
    private val channelStride: Int,
    private val frameCount: Long,
    private val format: DsdFormat,
    private val generation: Long,
    private val streamRef: Ref.ObjectRef<InputStream>,
    private val decoderHandle: Long,
    private val leftEffects: Array<SampleRingBuffer>,
    private val rightEffects: Array<SampleRingBuffer>,
    private val streamLength: Long,
) {
    /**
     * Thread priority is raised before the loop starts, so every decode and write runs at audio
     * priority.
     */
    suspend fun decode(scope: CoroutineScope) {
        module.enterAudioThreadPriority()
        decodeLoop(scope)
    }

    private suspend fun decodeLoop(scope: CoroutineScope) {
        val processor = module.trackProcessor(uri)
        val tag = "NativeAudioDecoder"
        processor.setFormat(sampleRate, channelCount)
        // Example: dataSize 1,000,000, frameRate 75 and channelStride 2 give (13333 + 1024) * 2 *
        // 2 = 57428 floats.
        val decoded = FloatArray((dataSize / frameRate + 1024) * channelStride * 2)
        // This buffer grows at the frame-size check when a DSTF chunk is larger than 64 KiB, and
        // never shrinks.
        var chunk = ByteArray(65536)
        // One output batch. It is written once it is nearly full, and any remainder is written
        // after each chunk.
        val output = FloatArray(8192)
        val header = ByteArray(12)
        val offsets: Ref.ObjectRef<LongArray?> = Ref.ObjectRef()
        // The initial capacity is frameCount clamped to 1..65536, so a frameCount of 0 still gives
        // a one-slot table. appendOffset doubles it as needed.
        offsets.element = LongArray(this.frameCount.coerceIn(1L, 65536L).toInt())
        // Number of frames, counted from 0 with no gaps, whose chunk offsets are recorded in
        // offsets.
        val indexedFrames = Ref.LongRef()
        var offset = this.format.dataOffset
        var frame = 0L
        // Floats written since the last seek. Dividing by channelCount turns it into the
        // sample-frame position used by tapFloat and drainOutput.
        var sinceSeek = 0L
        var written = 0L
        // Floats waiting in output that have not been written yet.
        var fill = 0
        try {
            loop@ while (true) {
                if (!scope.isActive) break
                if (module.playbackGeneration.get() != generation) break
                if (!module.isPlaying) break
                // While paused, the loop polls every 100 ms, and the stop and generation checks
                // above still end it.
                if (module.isPaused) {
                    delay(100L)
                    continue
                }
                val pendingSeconds = module.pendingSeekSeconds
                if (pendingSeconds >= 0.0) {
                    // The request is cleared before it is handled, so a seek made during this one
                    // is picked up on the next pass.
                    module.pendingSeekSeconds = -1.0
                    // Example: 2.5 s at 75 frames per second gives frame 187. The result is
                    // clamped to the last frame, or to 0 when frameCount is 0.
                    val targetFrame = (pendingSeconds * this.frameRate).toLong()
                        .coerceIn(0L, maxOf(this.frameCount - 1L, 0L))
                    val seekOffset = findFrameOffset(
                        indexedFrames,
                        offsets,
                        this.format,
                        module,
                        uri,
                        this.streamLength,
                        targetFrame
                    )
                    // An unknown target leaves the read position unchanged; only the output is
                    // flushed.
                    if (seekOffset < 0L) {
                        Log.e(tag, "DFF/DST seek: frame $targetFrame not found")
                        module.flushTrackForSeek()
                        sinceSeek = 0L
                        continue
                    }
                    // The playback stream is reopened and skipped forward to seekOffset instead of
                    // being rewound. If openUri yields null, playback ends.
                    try {
                        streamRef.element.close()
                        val stream = module.openUri(uri) ?: break
                        streamRef.element = stream
                        module.skipFully(stream, seekOffset)
                    } catch (e: Exception) {
                        Log.e(tag, "DFF/DST seek failed: ${e.message}")
                        module.flushTrackForSeek()
                        sinceSeek = 0L
                        continue
                    }
                    try {
                        // Decoder, filter and processor state from before the seek is dropped so it
                        // does not bleed into the new position.
                        WmaSoftDecoder.nativeFlush(decoderHandle)
                        leftEffects.forEach { it.reset() }
                        rightEffects.forEach { it.reset() }
                        processor.resetState()
                        module.flushTrackForSeek()
                        module.currentPosition = targetFrame / this.frameRate.toDouble()
                    } catch (e: Exception) {
                        Log.e(tag, "DFF/DST seek failed: ${e.message}")
                        module.flushTrackForSeek()
                    }
                    // Samples still pending from before the seek are dropped.
                    fill = 0
                    frame = targetFrame
                    sinceSeek = 0L
                    // offset must match the true stream position, because the end-of-stream and
                    // frame-size bounds are computed from it.
                    offset = seekOffset
                    continue
                }
                val stream = streamRef.element
                // A chunk header is 12 bytes: a 4-byte id followed by an 8-byte big-endian size.
                if (offset + 12 > this.streamLength) break
                if (!module.readFully(stream, header, 12)) break
                val chunkId = String(header, 0, 4, Charsets.UTF_8)
                val size = ByteBuffer.wrap(header, 4, 8).order(ByteOrder.BIG_ENDIAN).long
                if (size < 0L) break
                // Sizes above 2^30 - 1 end playback. This also keeps the later toInt of size in
                // range.
                if (size > 1073741823L) break
                // Chunks are padded to an even length.
                val align = size + (size and 1L)
                // Chunks that are not DSTF are skipped without advancing the frame count.
                if (chunkId != "DSTF") {
                    module.skipFully(stream, align)
                    offset = offset + 12 + align
                    continue
                }
                // A frame cannot extend past the end of the stream.
                if (size > this.streamLength - offset - 12) break
                val frameSize = size.toInt()
                if (frameSize > chunk.size) chunk = ByteArray(frameSize)
                if (!module.readFully(stream, chunk, frameSize)) break
                // align exceeds size only for odd sizes. Consuming the pad byte keeps the next
                // header read aligned.
                if (align > size) {
                    module.skipFully(stream, 1L)
                }
                // offset still points at this chunk's header here. appendOffset keeps it only when
                // frame equals indexedFrames, so frames already indexed are not written twice.
                appendOffset(indexedFrames, offsets, frame, offset)
                offset = offset + 12 + align
                val samples = WmaSoftDecoder.nativeDecode(decoderHandle, chunk, frameSize, decoded)
                // frame advances even when the decoder yields no samples, so the reported position
                // keeps moving.
                frame = frame + 1L
                module.currentPosition = frame.toDouble() / this.frameRate
                if (samples <= 0) continue
                // samples counts floats across all channels. Example: 4704 floats with a stride of
                // 2 gives 2352 sample frames.
                val frames = samples / channelStride
                var idx = 0
                while (idx < frames) {
                    val base = idx * channelStride
                    // Fixed output gain applied to the decoded samples.
                    var left = decoded[base] * 1.4f
                    // For mono, right just mirrors left through the filters, and only left is
                    // written.
                    var right = if (channelCount == 2) decoded[base + 1] * 1.4f else left
                    var passed = true
                    // leftEffects and rightEffects are paired by index: the first channel goes through
                    // leftEffects, the second through rightEffects.
                    for (fi in leftEffects.indices) {
                        left = leftEffects[fi].push(left)
                        right = rightEffects[fi].push(right)
                        // A NaN from a left filter drops this sample frame from the output.
                        if (left.isNaN()) {
                            passed = false
                            break
                        }
                    }
                    if (!passed) {
                        idx = idx + 1
                        continue
                    }
                    var n = fill
                    output[n++] = left
                    if (channelCount == 2) output[n++] = right
                    // With an 8192-float buffer, a batch is written once n reaches 8190, for mono
                    // as well as stereo.
                    if (n < output.size - 2) {
                        fill = n
                        idx = idx + 1
                        continue
                    }
                    processor.processFloat(output, n)
                    module.tapFloat(output, n, channelCount, sampleRate, sinceSeek / channelCount)
                    // A negative write result ends the whole decode loop, not just this chunk.
                    if (module.writeOut(output, 0, n, generation) < 0) break@loop
                    written += n
                    sinceSeek += n
                    fill = 0
                    idx = idx + 1
                }
                // A partial batch is written at the end of each chunk, so output never waits on
                // the next chunk.
                if (fill <= 0) continue
                processor.processFloat(output, fill)
                module.tapFloat(output, fill, channelCount, sampleRate, sinceSeek / channelCount)
                if (module.writeOut(output, 0, fill, generation) < 0) break
                written += fill
                sinceSeek += fill
                fill = 0
            }
        } finally {
            try {
                WmaSoftDecoder.nativeRelease(decoderHandle)
            } catch (e: Exception) {
            }
            try {
                streamRef.element.close()
            } catch (e: Exception) {
            }
        }
        // When a newer generation has started, module state is left to that playback.
        if (generation != module.playbackGeneration.get()) {
            Log.d(tag, "DFF/DST decode superseded — exiting silently")
            return
        }
        val wasPlaying = module.isPlaying
        module.isPlaying = false
        Log.d(tag, "DFF/DST playback complete, frames=$frame framesWritten=$written")
        // When playback was already stopped, nothing is reported.
        if (!wasPlaying) return
        module.stopProgressReporting()
        if (written == 0L) {
            module.sendStateEvent("error", uri, "the DST decoder produced no audio")
        } else if (!module.carryOn(generation, uri)) {
            val total = sinceSeek / channelCount
            module.drainOutput(generation, total)
            module.sendStateEvent("ended", uri)
        }
        // The wake lock is released only if isPlaying is still false after the hand-off.
        if (!module.isPlaying) module.releaseWakeLock()
    }

    // Returns the stream offset of the DSTF chunk holding [frame], scanning forward from the
    // last indexed chunk; -1 if it cannot be found.
    private fun findFrameOffset(
        indexed: Ref.LongRef,
        offsets: Ref.ObjectRef<LongArray?>,
        format: DsdFormat,
        module: NativeAudioDecoderModule,
        uri: String,
        streamLength: Long,
        frame: Long,
    ): Long {
        // Frames below indexed already have a recorded offset, so no scan is needed.
        if (frame < indexed.element) return offsets.element!![frame.toInt()]

        // The scan resumes at the last indexed chunk. Example: with indexed at 10, it starts at
        // frame 9's offset; that append is ignored and frame 10 is the first one added.
        var nextFrame = if (indexed.element > 0) indexed.element - 1 else 0L
        var offset = if (indexed.element > 0) offsets.element!![(indexed.element - 1).toInt()] else format.dataOffset
        // A separate stream is used, so the playback stream's position is untouched. It is closed
        // in finally on every path.
        val stream = module.openUri(uri) ?: return -1L
        val header = ByteArray(12)
        return try {
            module.skipFully(stream, offset)
            while (offset + 12 <= streamLength) {
                if (!module.readFully(stream, header, 12)) return -1L
                val tag = String(header, 0, 4, Charsets.UTF_8)
                val size = ByteBuffer.wrap(header, 4, 8).order(ByteOrder.BIG_ENDIAN).long
                if (size < 0L) return -1L
                val align = size + (size and 1L)
                if (tag == "DSTF") {
                    appendOffset(indexed, offsets, nextFrame, offset)
                    // Every DSTF chunk passed on the way is indexed, so a later seek to it becomes
                    // a lookup.
                    if (nextFrame == frame) return offset
                    nextFrame += 1
                }
                module.skipFully(stream, align)
                offset += 12 + align
            }
            -1L
        } finally {
            stream.close()
        }
    }

    // Records a chunk offset only when it is the next frame not yet indexed.
    private fun appendOffset(
        indexed: Ref.LongRef,
        offsets: Ref.ObjectRef<LongArray?>,
        index: Long,
        value: Long,
    ) {
        // This guard keeps the table without gaps. Repeated and out-of-order indices are ignored.
        if (index != indexed.element) return
        // Capacity doubles when full, for example from 1 to 2 to 4.
        if (index >= offsets.element!!.size) {
            offsets.element = Arrays.copyOf(offsets.element!!, offsets.element!!.size * 2)
        }
        offsets.element!![index.toInt()] = value
        indexed.element += 1
    }
}
