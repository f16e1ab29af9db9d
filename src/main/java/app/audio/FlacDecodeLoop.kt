package app.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The FLAC decode pump: feeds [codec] from [packetSource] and writes the decoded
 * PCM through the module until playback ends, stops or is superseded.
 *
 * Playback-state checks (`playbackGeneration`, `isPlaying`, `isPaused`,
 * `pendingSeekSeconds`, `currentPosition`, `carryOn`) read and write the module
 * directly.
 */
internal class FlacDecodeLoop(
  private val module: NativeAudioDecoderModule,
  private val trackId: String,
  private val outputRate: Int,
  private val channels: Int,
  private val generation: Long,
  private val fileSize: Long,
  private val format: StreamFormat,
  private val packetSource: SeekableStreamReader,
  private val codec: MediaCodec,
  private val effectChain: Array<Array<SampleRingBuffer>>?,
  private val inputRate: Int,
  private val codecName: String,
  private val sourceEncodingRef: Ref.IntRef,
  private val aaudioStream: AAudioSink?,
  private val streamTag: String,
  private val openTrack: FlacOutputOpener,
  private val bitPerfectRef: Ref.BooleanRef,
  private val trackEncodingRef: Ref.IntRef,
) {
  suspend fun run(scope: CoroutineScope) {
    // Seek targets are offset from this base, spread across the span up to fileSize.
    var dataStart = format.dataOffset
    module.enterAudioThreadPriority()
    val trackProc = module.trackProcessor(trackId)
    trackProc.setFormat(outputRate, channels)
    val floatBuf = FloatArray(channels)
    val bufferInfo = MediaCodec.BufferInfo()
    var framesWritten = 0L
    var framesDelivered = 0L
    var formatLogged = false
    var inputEnded = false
    var outputStalls = 0
    var warnedOversizeInput = false
    try {
      while (scope.isActive) {
        // A newer playback has taken over, so this loop stops.
        if (generation != module.playbackGeneration.get()) break
        if (!module.isPlaying) break

        // Pausing applies only once the output format is settled, so the first decoded output
        // still runs format negotiation. While paused, the loop polls every 100 ms.
        if (module.isPaused && formatLogged) {
          delay(100)
          continue
        }

        // Seek: jump the reader to the nearest containing frame and flush the
        // codec's queued audio so nothing pre-seek is played out. The frame
        // range of the whole file maps linearly onto its duration, so no
        // per-frame timestamps are needed. A source that cannot seek leaves
        // both the reader and the codec untouched.
        val seek = module.pendingSeekSeconds
        if (seek >= 0) {
          // The request is cleared before acting, so each seek runs once. A negative value means
          // no seek is pending.
          module.pendingSeekSeconds = -1.0
          // Span is zero when fileSize is not past the base, so every seek lands on the base.
          val span = if (fileSize > dataStart) fileSize - dataStart else 0L
          val fraction =
            if (module.currentDuration > 0) (seek / module.currentDuration).coerceIn(
              0.0,
              1.0
            ) else 0.0
          // For example, base 100, fileSize 1100, seek 30 s of a 60 s track: 100 + 1000 × 0.5 =
          // 600.
          if (packetSource.seek(dataStart + (span * fraction).toLong())) {
            try { codec.flush() } catch (_: Exception) {}
          } else {
            // The request is still used up and the position is not moved, but buffered track audio
            // is dropped and delivery counting restarts.
            module.flushTrackForSeek()
            framesDelivered = 0
            continue
          }
          module.currentPosition = seek
          trackProc.resetState()
          effectChain?.forEach { row -> row.forEach { it.reset() } }
          module.flushTrackForSeek()
          outputStalls = 0
          // After a flush the codec takes input again, even if end of stream was already queued.
          inputEnded = false
          // framesDelivered counts from the last flush of the track, while framesWritten spans the
          // whole playback.
          framesDelivered = 0
          continue
        }

        // Feed the codec one FLAC frame at a time, timestamped from its frame
        // number.
        if (!inputEnded) {
          // Timeout is in microseconds, so this is 10 ms.
          val inIdx = codec.dequeueInputBuffer(10_000)
          if (inIdx >= 0) {
            val frame = packetSource.readNextBlock()
            if (frame == null) {
              // An empty buffer carrying the end-of-stream flag tells the codec there is no more
              // input.
              codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputEnded = true
            } else {
              val inBuf = codec.getInputBuffer(inIdx)
              // A frame larger than the codec's input buffer is dropped: an
              // unchecked put() here would throw BufferOverflowException.
              if (inBuf != null && frame.size <= inBuf.capacity()) {
                inBuf.clear()
                inBuf.put(frame.data, 0, frame.size)
                codec.queueInputBuffer(
                  inIdx, 0, frame.size,
                  frame.frame * 1_000_000L / inputRate, 0,
                )
              } else {
                if (inBuf != null && !warnedOversizeInput) {
                  warnedOversizeInput = true
                  AudioReport.log("NativeAudioDecoder",
                    "FLAC frame of ${frame.size} bytes exceeds the decoder's " +
                    "${inBuf.capacity()}-byte input buffer; dropped")
                }
                // A dequeued input slot must be handed back, so it is queued empty.
                codec.queueInputBuffer(inIdx, 0, 0, 0, 0)
              }
              // The position advances even when the frame was dropped.
              module.currentPosition = frame.frame.toDouble() / inputRate
            }
          }
        }

        val outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000)
        when {
          outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
            outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
            outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
            // Counted only at end of input: after 200 empty polls there, the
            // decode is over.
            if (inputEnded) {
              // At 10 ms per poll, this is at least about 2 s with no output.
              outputStalls++
              if (outputStalls > 200) break
            }
            continue
          }
          outIdx >= 0 -> {}
          else -> continue
        }
        val outBuf = codec.getOutputBuffer(outIdx)
        val size = bufferInfo.size
        // Empty buffers are still released back to the codec.
        if (outBuf == null || size <= 0) {
          codec.releaseOutputBuffer(outIdx, false)
          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            break
          }
          outputStalls = 0
          continue
        }
        // Copies exactly size bytes, starting at the codec's offset.
        val chunk = ByteArray(size)
        outBuf.position(bufferInfo.offset)
        outBuf.get(chunk)
        outBuf.clear()

        if (!formatLogged) {
          // Stop before configuring output for a playback that has been superseded.
          if (generation != module.playbackGeneration.get()) {
            codec.releaseOutputBuffer(outIdx, false)
            break
          }
          val codecOutputFormat = codec.outputFormat
          // Trust the samples, not the declared encoding.
          val declaredFloat = codecOutputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
            && codecOutputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
              AudioFormat.ENCODING_PCM_FLOAT
          val looksFloat = declaredFloat && module.looksLikeFloat(chunk)
          if (declaredFloat && !looksFloat) {
            Log.w("NativeAudioDecoder",
              "$codecName reports float output but the samples are not float; using 16-bit")
          }
          // The encoding that the codec's output is read in.
          sourceEncodingRef.element = if (looksFloat) AudioFormat.ENCODING_PCM_FLOAT else AudioFormat.ENCODING_PCM_16BIT
          val exactEncoding = module.exactEncoding
          // Precedence: an AAudio sink uses the exact encoding, or float when none is set.
          // Decimation forces float. 16-bit codec output ignores the exact encoding.
          val trackEncoding = exactEncoding.let { exact ->
            when {
              aaudioStream != null -> if (exact == 0) AudioFormat.ENCODING_PCM_FLOAT else exact
              // Decimation runs in float.
              effectChain != null ||
                  (looksFloat && exact == 0) -> AudioFormat.ENCODING_PCM_FLOAT
              !looksFloat -> AudioFormat.ENCODING_PCM_16BIT
              else -> exact
            }
          }
          if (exactEncoding != 0 && effectChain != null) {
            // Decimating runs in float, so bit-perfect cannot be honoured here
            // — say so instead of silently sending the wrong bytes.
            AudioReport.log("NativeAudioDecoder",
              "$streamTag: bit-perfect output is impossible at $inputRate Hz " +
              "(Android's AudioTrack tops out at 192 kHz); playing float, " +
              "decimated to $outputRate Hz")
          }
          // The output rejected this encoding, so decoding stops.
          if (!openTrack.invoke(trackEncoding)) {
            codec.releaseOutputBuffer(outIdx, false)
            break
          }
          // Bit-perfect needs an exact encoding and no decimation.
          bitPerfectRef.element = exactEncoding != 0 && effectChain == null
          Log.i("NativeAudioDecoder",
            "FLAC output: codec ${if (looksFloat) "float" else "16-bit"} -> " +
            "track ${AudioReport.encodingName(trackEncoding)} at $outputRate Hz")
          AudioReport.log("NativeAudioDecoder",
            "$streamTag: codec output $codecOutputFormat; " +
            "reportedFloat=$declaredFloat looksLikeFloat=${if (declaredFloat) looksFloat else "n/a"} " +
            "-> ${module.describeOutput(sourceEncodingRef.element, trackEncoding)}" +
            (if (effectChain != null) ", decimated to $outputRate Hz" else ""))
          module.logEq(if (bitPerfectRef.element) "bit-perfect output" else null)
          formatLogged = true
        }
        val written = module.writeDecoded(chunk, sourceEncodingRef.element, trackEncodingRef.element, channels, outputRate,
            effectChain, floatBuf, trackProc, bitPerfectRef.element, framesDelivered,
            generation)
        if (written < 0) {
          // A failed write ends the decode.
          codec.releaseOutputBuffer(outIdx, false)
          break
        }
        framesDelivered += written
        framesWritten += written
        codec.releaseOutputBuffer(outIdx, false)
        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          break
        }
        // Any delivered output restarts the stall count.
        outputStalls = 0
      }
    } finally {
      // Release the codec, source and sink however the loop is left.
      cleanup()
    }
    // A newer playback owns the module state, so no events are sent.
    if (generation != module.playbackGeneration.get()) {
      Log.d("NativeAudioDecoder", "FLAC decode superseded — exiting silently")
      return
    }
    val wasPlaying = module.isPlaying
    module.isPlaying = false
    Log.d("NativeAudioDecoder",
      "FLAC playback complete, framesWritten=$framesWritten")
    // Playback was stopped elsewhere, so no ended or error event is sent.
    if (!wasPlaying) return
    module.stopProgressReporting()
    if (framesWritten == 0L) {
      // Nothing reached the track — report an error instead of an end.
      module.sendStateEvent(
        "error", trackId, "the FLAC decoder produced no audio",
      )
    } else if (!module.carryOn(generation, trackId)) {
      // Let the track play out what is already buffered before reporting the end.
      module.drainOutput(generation, framesDelivered)
      module.sendStateEvent("ended", trackId)
    }
    // The wake lock is kept if isPlaying was set again meanwhile.
    if (!module.isPlaying) module.releaseWakeLock()
  }

  private fun cleanup() {
    try {
      // Exceptions are ignored so that the codec is still released and the source and sink closed.
      codec.stop()
    } catch (_: Exception) {}
    try { codec.release() } catch (_: Exception) {}
    packetSource.closeStream()
    // Only close a sink the module is no longer using.
    if (aaudioStream != null && module.streamOutput !== aaudioStream) aaudioStream.close()
  }
}
