/*
 * Reads decoded chunks from reader and passes them to writeOut until the source ends, isPlaying
 * clears, a write fails, playbackGeneration moves away from generation, or the coroutine is
 * cancelled. Each pass handles a pending seek before reading. Float output writes the raw bytes
 * unchanged and converts them only for the spectrum tap. Other output is converted to float,
 * optionally run through per-channel filter chains that drop NaN frames, then equalized, tapped
 * and written. The finally block closes reader and reports the outcome only while generation is
 * still current.
 */
package app.audio

import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Raw playback loop — decodes samples from an [AudioSource] and writes
 * them to [writeOut].
 *
 * Runs until the source ends, playback stops, a write fails, the playback
 * generation changes or the coroutine is cancelled.
 */
suspend fun NativeAudioDecoderModule.rawPlaybackLoop(
  uri: String,
  sampleRate: Int,
  channels: Int,
  generation: Long,
  reader: AudioSource,
  lpFilters: Array<Array<SampleRingBuffer>>?,
  inBuf: ByteArray,
  outputIsFloat: Boolean,
  bytesPerFrame: Int,
  bitsPerSample: Int,
  encoding: Int,
  tag: String,
) {
  enterAudioThreadPriority()
  val eq = trackProcessor(uri).apply { setFormat(sampleRate, channels) }
  val floatBuf = FloatArray(channels)

  var sampleCount = 0L
  var totalFramesWritten = 0L

  try {
    // Comparing against playbackGeneration lets a loop stop on its own once a different generation
    // has been set.
    read@ while (coroutineContext.isActive && generation == playbackGeneration.get()) {
      if (!isPlaying) break@read
      // While paused, nothing is read; the loop polls every 100 ms.
      if (isPaused) {
        delay(100)
        continue
      }
      val seekTargetSeconds = pendingSeekSeconds
      if (seekTargetSeconds >= 0) {
        // The request is cleared before seeking, so a failed seek is not retried on the next pass.
        pendingSeekSeconds = -1.0
        val seekSuccess = reader.seek(seekTargetSeconds)
        if (seekSuccess) {
          // Filter and EQ state are cleared only on a successful seek; the flush and sampleCount
          // reset always happen.
          lpFilters?.forEach { it.forEach { lpf -> lpf.reset() } }
          eq.resetState()
        }
        flushTrackForSeek()
        sampleCount = 0L
        // Restarting the loop re-checks generation, isPlaying and pause before anything is read at
        // the new position.
        continue
      }

      val read = reader.read(inBuf, inBuf.size)
      // A read of zero or fewer bytes is treated as the end of the source.
      if (read <= 0) break@read

      val pos = reader.getPosition()
      if (pos >= 0) currentPosition = pos

      if (outputIsFloat) {
        // The bytes are written as they are; the float conversion is only
        // needed for the spectrum tap.
        val numFrames = read / bytesPerFrame
        if (VisualizerHub.spectrumEnabled) {
          val floatCopy = convertToFloat(inBuf, read, bitsPerSample, encoding)
          // sampleCount counts samples, so dividing by channels gives a frame index; for example,
          // 4800 samples of stereo is frame 2400.
          tapFloat(floatCopy, floatCopy.size, channels, sampleRate, sampleCount / channels)
        }
        val written = writeOut(inBuf, 0, read, generation)
        if (written >= 0) {
          totalFramesWritten += numFrames
          // Counted in samples, as the converting path below counts them.
          sampleCount += numFrames * channels
        } else break@read
      } else {
        val floatData = convertToFloat(inBuf, read, bitsPerSample, encoding)
        var actualCount = floatData.size
        val toWriteSamples = if (lpFilters != null) {
          // Frames where any channel's filter chain yields NaN are dropped.
          val compactBuffer = FloatArray(floatData.size)
          var outIndex = 0
          for (frameBase in 0 until floatData.size step channels) {
            // A trailing partial frame is not copied.
            if (frameBase + channels > floatData.size) break
            var frameOk = true
            for (c in 0 until channels) {
              var sample = floatData[frameBase + c]
              for (lpf in lpFilters[c]) {
                sample = lpf.push(sample)
                // Once a filter yields NaN, the rest of that channel's chain is skipped.
                if (sample.isNaN()) break
              }
              if (sample.isNaN()) {
                frameOk = false
              } else {
                floatBuf[c] = sample
              }
            }
            if (frameOk) {
              for (c in 0 until channels) {
                compactBuffer[outIndex++] = floatBuf[c]
              }
            }
          }
          actualCount = outIndex
          compactBuffer
        } else {
          floatData
        }
        // If every frame was dropped, nothing is equalized or written, and the loop reads the next
        // chunk.
        if (actualCount <= 0) continue@read
        eq.processFloat(toWriteSamples, actualCount)
        tapFloat(toWriteSamples, actualCount, channels, sampleRate, sampleCount / channels)
        val written = writeOut(toWriteSamples, 0, actualCount, generation)
        if (written >= 0) {
          totalFramesWritten += actualCount
          sampleCount += actualCount
        } else break@read
      }
    }
    Log.d("NativeAudioDecoder", "$tag raw playback completed")
  } catch (e: Exception) {
    Log.e("NativeAudioDecoder", "Raw $tag playback loop error: ${e.message}", e)
    // Cancellation is still logged, but it is not passed to AudioReport.
    if (e !is CancellationException) {
      AudioReport.log("NativeAudioDecoder", "$tag: decode failed: ${e.javaClass.simpleName}: ${e.message}")
    }
  } finally {
    reader.close()
    // A loop whose generation is no longer current leaves isPlaying, the events and the wake lock
    // alone.
    if (generation == playbackGeneration.get()) {
      val wasPlaying = isPlaying
      isPlaying = false
      stopProgressReporting()
      if (wasPlaying) {
        // If nothing was ever written, the loop reports an error. Otherwise, "ended" is sent after
        // drainOutput unless carryOn returns true.
        if (totalFramesWritten == 0L) {
          sendStateEvent("error", uri)
        } else if (!carryOn(generation, uri)) {
          drainOutput(generation, sampleCount / channels)
          sendStateEvent("ended", uri)
        }
      }
      // isPlaying is read again after carryOn, and the wake lock is released only if it is still
      // false.
      if (!isPlaying) releaseWakeLock()
    }
  }
}
