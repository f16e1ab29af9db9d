package app.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "NativeAudioDecoder"

/**
 * Decodes a track through [MediaExtractor] + [MediaCodec] and hands the PCM to
 * [NativeAudioDecoderModule.writeDecoded]. The encodings are chosen once, from the codec's first
 * output buffer: float when the codec reports float and the samples look like float, 8/24/32-bit
 * integer PCM when [allowFloat] is set and the codec reports it, otherwise signed 16-bit PCM.
 */
internal class PlatformDecodeJob(
    private val module: NativeAudioDecoderModule,
    private val uri: String,
    private val sampleRate: Int,
    private val channelCount: Int,
    /** Playback generation this decode belongs to; once the module's generation moves on, the decode
     * stops, and its end is not reported. */
    private val generation: Long,
    private val extractor: MediaExtractor,
    private val codec: MediaCodec,
    /** Decimation filter state, reset on seek; null when the track is not decimated. */
    private val decimators: Array<Array<SampleRingBuffer>>?,
    private val allowFloat: Boolean,
    private val format: MediaFormat,
    private val allowFloatFlag: Boolean,
    /** Set to the encoding of the decoded samples once the codec's output is known. */
    private val sourceEncoding: Ref.IntRef,
    private val sourceRate: Int,
    /** Sets up the output for the given track encoding; false ends the decode. */
    private val openTrack: (Int) -> Boolean,
    private val bitPerfect: Ref.BooleanRef,
    private val trackEncoding: Ref.IntRef
) {
    suspend fun run(scope: CoroutineScope) {
        module.enterAudioThreadPriority()
        val processor = module.trackProcessor(uri)
        processor.setFormat(sampleRate, channelCount)
        var framesWritten = 0L
        var framePosition = 0L
        var configured = false
        var inputDone = false
        var outputDone = false
        var silentBuffersWithoutEos = 0
        val floatScratch = FloatArray(channelCount)
        val info = MediaCodec.BufferInfo()
        try {
            while (scope.isActive && generation == module.playbackGeneration.get() && module.isPlaying && !outputDone) {
                // The pause only takes effect once configured. Until the first output buffer the
                // loop keeps decoding, so the encodings are chosen and the track opened even while
                // paused.
                if (module.isPaused && configured) {
                    delay(100)
                    continue
                }
                val seekSecs = module.pendingSeekSeconds
                if (seekSecs >= 0) {
                    // Consumed before seeking, so a seek that throws is tried once rather than on
                    // every pass.
                    module.pendingSeekSeconds = -1.0
                    try {
                        // Seconds to microseconds: 12.5 s becomes 12_500_000 µs.
                        extractor.seekTo((seekSecs * 1_000_000).toLong(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        // Drops queued input and pending output, so no pre-seek audio reaches the
                        // sink.
                        codec.flush()
                        try {
                            processor.resetState()
                            decimators?.forEach { channel -> channel.forEach { it.reset() } }
                            module.flushTrackForSeek()
                            module.currentPosition = seekSecs
                        } finally {
                            // The codec has been flushed, so input and output start over
                            outputDone = false
                            inputDone = false
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Platform seek failed: ${e.message}")
                        module.flushTrackForSeek()
                    }
                    // Frame position restarts at zero after every seek attempt, whether it
                    // succeeded or not, so it counts frames since the last seek.
                    framePosition = 0L
                    continue
                }
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                        // A null input buffer counts as end of input.
                        val read = inputBuffer?.let { extractor.readSampleData(it, 0) } ?: -1
                        if (read < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // sampleTime is read before advance, so the timestamp belongs to the
                            // sample just queued.
                            codec.queueInputBuffer(inputIndex, 0, read, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outIndex = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER, MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        // A codec that has seen the end of its input but never announces end of
                        // stream would otherwise keep the loop spinning on TRY_AGAIN_LATER; end the
                        // track instead of hanging on it.
                        if (inputDone && ++silentBuffersWithoutEos > 200) {
                            Log.w(TAG, "Codec produced no EOS after input end — ending track")
                            outputDone = true
                        }
                    }
                    else -> if (outIndex >= 0) {
                        val outBuffer = codec.getOutputBuffer(outIndex)
                        if (outBuffer != null && info.size > 0) {
                            // Copy the codec output into an array
                            val rawBytes = ByteArray(info.size)
                            outBuffer.position(info.offset)
                            outBuffer.get(rawBytes)
                            outBuffer.clear()

                            // Choose the encodings once, from the first output buffer.
                            if (!configured) {
                                // Rechecked so a superseded decode never opens an output.
                                if (generation != module.playbackGeneration.get()) {
                                    codec.releaseOutputBuffer(outIndex, false)
                                    break
                                }
                                // Some codecs report float output for integer samples, so a reported
                                // float is checked against the data.
                                val outputFormat = codec.outputFormat
                                // Source of the encoding, in order: the codec's output format,
                                // then the track format (only when allowFloat is set), then
                                // 16-bit.
                                val codecEncoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                    outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                } else if (allowFloat && format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                    format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                } else {
                                    AudioFormat.ENCODING_PCM_16BIT
                                }
                                val declaredFloat = codecEncoding == AudioFormat.ENCODING_PCM_FLOAT
                                // The data check runs only when float is reported and one of the
                                // flags allows it. Otherwise looksFloat is false and the source is
                                // treated as 16-bit.
                                val looksFloat = if (declaredFloat && (allowFloatFlag || allowFloat)) module.looksLikeFloat(rawBytes) else false
                                if (declaredFloat && !looksFloat) Log.w(TAG,
                                    "${codec.name} reports float output but the samples are not float; using 16-bit")
                                val encoding = when {
                                    looksFloat -> AudioFormat.ENCODING_PCM_FLOAT
                                    allowFloat && (codecEncoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || codecEncoding == AudioFormat.ENCODING_PCM_32BIT || codecEncoding == AudioFormat.ENCODING_PCM_8BIT) -> codecEncoding
                                    else -> AudioFormat.ENCODING_PCM_16BIT
                                }
                                sourceEncoding.element = encoding
                                // Every encoding except 16-bit takes this path, float included.
                                val integersToFloat = encoding != AudioFormat.ENCODING_PCM_16BIT
                                val exactEncoding = module.exactEncoding
                                // Decimated tracks always get float. Undecimated 16-bit sources
                                // stay 16-bit. Any other undecimated source uses exactEncoding
                                // when it is nonzero, else float. For example, a 24-bit source
                                // with no decimation and exactEncoding 0 plays as float.
                                val outputEncoding = if (decimators == null && (!integersToFloat || exactEncoding != 0)) {
                                    if (integersToFloat) exactEncoding else AudioFormat.ENCODING_PCM_16BIT
                                } else {
                                    AudioFormat.ENCODING_PCM_FLOAT
                                }
                                if (exactEncoding != 0 && decimators != null)
                                    AudioReport.log(TAG, "platform: bit-perfect output is impossible at $sourceRate Hz (Android's AudioTrack tops out at 192 kHz); playing float, decimated to $sampleRate Hz")
                                // The output buffer is returned before leaving. The finally block
                                // then stops and releases the codec.
                                if (!openTrack(outputEncoding)) {
                                    codec.releaseOutputBuffer(outIndex, false)
                                    break
                                }
                                // Bit-perfect only when an exact encoding is set and nothing is
                                // decimated.
                                bitPerfect.element = exactEncoding != 0 && decimators == null
                                Log.i(TAG, "Platform output: codec ${AudioReport.encodingName(sourceEncoding.element)} -> track ${AudioReport.encodingName(outputEncoding)} at $sampleRate Hz")
                                val looksFloatResult = if (declaredFloat && (allowFloatFlag || allowFloat)) looksFloat else "n/a"
                                AudioReport.log(TAG, "platform: codec output $outputFormat; reportedFloat=$declaredFloat looksLikeFloat=$looksFloatResult -> ${module.describeOutput(sourceEncoding.element, outputEncoding)}${if (decimators != null) ", decimated to $sampleRate Hz" else ""}")
                                module.logEq(if (bitPerfect.element) "bit-perfect output" else null)
                                configured = true
                            }

                            val written = module.writeDecoded(rawBytes, sourceEncoding.element, trackEncoding.element, channelCount, sampleRate, decimators,
                                floatScratch, processor, bitPerfect.element, framePosition, generation)
                            // A negative count ends the decode. The buffer still goes back to the
                            // codec first.
                            if (written < 0) {
                                codec.releaseOutputBuffer(outIndex, false)
                                break
                            }
                            framePosition += written
                            framesWritten += written
                        }
                        // A zero timestamp leaves the reported position unchanged.
                        if (info.presentationTimeUs > 0L) module.currentPosition = info.presentationTimeUs / 1_000_000.0
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        // Any output buffer, even an empty one, restarts the count. The limit of
                        // 200 waits of 10 ms, about 2 s, only counts passes with no output at all.
                        silentBuffersWithoutEos = 0
                    }
                }
            }
        } finally {
            // Separate try blocks, so a failing codec stop still lets the codec and the extractor
            // be released.
            try { codec.stop() } catch (_: Exception) {}
            try { codec.release() } catch (_: Exception) {}
            try { extractor.release() } catch (_: Exception) {}
        }

        // A superseded decode is not this player's news to report
        if (generation != module.playbackGeneration.get()) {
            Log.d(TAG, "Platform decode superseded — exiting silently")
            return
        }

        // Playback stopped from outside: no ended or error event is sent.
        val wasStopped = !module.isPlaying
        module.isPlaying = false
        Log.d(TAG, "Platform playback complete, framesWritten=$framesWritten")
        if (wasStopped) return

        module.stopProgressReporting()
        when {
            // No frames written at all is reported as an error. Otherwise the track ends unless
            // carryOn returns true.
            framesWritten == 0L -> module.sendStateEvent("error", uri)
            !module.carryOn(generation, uri) -> {
                module.drainOutput(generation, framePosition)
                module.sendStateEvent("ended", uri)
            }
        }
        // Released only if isPlaying has not been set again by the calls above.
        if (!module.isPlaying) module.releaseWakeLock()
    }
}
