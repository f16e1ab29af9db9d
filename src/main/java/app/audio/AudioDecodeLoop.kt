package app.audio

import com.pridenex.NativeAudioDecoderModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.min

/**
 * Decodes [decoder] into [stream] until the track runs out, playback is
 * superseded or stopped, or the stream stops taking data, then reports how
 * the track finished.
 */
internal suspend fun CoroutineScope.AudioDecodeLoop(
    module: NativeAudioDecoderModule,
    channels: Int,
    stream: PcmOutput,
    bufferSize: Int,
    generation: Long,
    decoder: AudioSource2,
    gain: Double,
    label: String,
    token: String?,
) {
    module.enterAudioThreadPriority()

    val block = 8192
    val left = ByteArray(block)
    val right = ByteArray(block)
    // One block plus room for a partial frame held over from the last round.
    val outLeft = ByteArray(block + 8)
    val outRight = ByteArray(block + 8)
    // A frame here is channels bytes on each side, so with 2 channels 8192 bytes hold 4096 frames.
    val frameBytes = channels
    // Filler written to both sides wherever silence is needed.
    val blank = ByteArray(frameBytes * 256) { 105.toByte() }

    val gone = CancelCheck(generation, module)

    // Writes [count] frames of filler, 256 at a time; false once the stream refuses.
    fun writeSilence(count: Int): Boolean {
        var frames = count
        while (frames > 0) {
            val n = min(frames, 256)
            if (stream.writeInterleaved(blank, blank, n, gone) < 0) return false
            frames -= n
        }
        return true
    }

    var leftCount = 0
    var frameRate = 0L
    var ended = false

    try {
        // Lead-in silence, skipped when the stream is flagged finished.
        if (!stream.finished && !writeSilence(bufferSize / 20)) {
            ended = true
        }

        while (!ended && isActive && generation == module.playbackGeneration.get() && module.isPlaying) {
            if (module.isPaused) {
                delay(100)
                continue
            }
            // A pending seek: jump to a whole frame, report the new position
            // right away and write a little silence.
            val skipTo = module.pendingSeekSeconds
            if (skipTo >= 0) {
                module.pendingSeekSeconds = -1.0
                // gain converts seconds to decoder positions, and positions are divided by gain to
                // get seconds back.
                val target = skipTo * gain
                // This rounds down to a multiple of channels, so a target of 1003.7 with 2
                // channels seeks to 1002.
                val to = (target.toLong() / channels.toLong()) * channels.toLong()
                val landed = decoder.seek(to)
                module.flushTrackForSeek()
                module.currentPosition = landed / gain
                if (!writeSilence(bufferSize / 50)) {
                    ended = true
                }
                // Bytes held over from the old position are dropped.
                leftCount = 0
                continue
            }
            val got = decoder.read(left, right, left.size)
            // The end of data finishes the track normally. Held-over bytes short of a frame are
            // never written.
            if (got <= 0) break

            System.arraycopy(left, 0, outLeft, leftCount, got)
            System.arraycopy(right, 0, outRight, leftCount, got)
            leftCount += got
            val frames = leftCount / frameBytes

            // Only whole frames go to the stream; the remainder is held and
            // joined to the next round.
            if (frames > 0) {
                val playedFrames = stream.writeInterleaved(outLeft, outRight, frames, gone)
                if (playedFrames < 0) {
                    // A refusal once playback was called off is not an error.
                    if (!gone.isCancelled) {
                        val failure = stream.player.failure ?: "closed"
                        AudioReport.log("NativeAudioDecoder", "$label: the stream stopped taking data ($failure)")
                    }
                    // After a cancellation ended stays false, and the generation check below
                    // usually returns early.
                    ended = !gone.isCancelled
                    break
                }
                val written = channels * playedFrames
                val waiting = leftCount - written
                if (waiting > 0) {
                    System.arraycopy(outLeft, written, outLeft, 0, waiting)
                    System.arraycopy(outRight, written, outRight, 0, waiting)
                }
                leftCount = waiting
                frameRate += playedFrames
                // A short write means the stream took less than offered, so the loop stops here.
                if (playedFrames < frames) break
            }
            module.currentPosition = decoder.position / gain
        }

        // Trailing silence, unless the module hands the stream over.
        if (!ended && generation == module.playbackGeneration.get() && module.isPlaying &&
            !module.handsOver(token) && !writeSilence(bufferSize / 10)
        ) {
            ended = true
        }
    } finally {
        decoder.close()
    }

    // Superseded by a newer playback: report nothing.
    if (generation != module.playbackGeneration.get()) return

    val wasPlaying = module.isPlaying
    module.isPlaying = false
    // If isPlaying was already false, playback was stopped elsewhere, and no state event is sent.
    if (!wasPlaying) return
    module.stopProgressReporting()

    // No frames written means nothing was heard, which is reported as an error even without a
    // failure.
    if (frameRate == 0L || ended) {
        module.sendStateEvent("error", token)
    } else if (!module.carryOn(generation, token)) {
        // Let the USB output drain before reporting the end.
        module.drainUsb(generation, stream)
        module.sendStateEvent("ended", token)
    }
    // The calls above may set isPlaying again, and in that case the wake lock is kept.
    if (!module.isPlaying) module.releaseWakeLock()
}
