package app.audio

import com.pridenex.NativeAudioDecoderModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.min

/**
 * Decodes [source] into [stream] until the track runs out, playback is
 * superseded or stopped, or the stream stops taking data, then reports how
 * the track finished.
 */
internal suspend fun CoroutineScope.AudioDecodeLoop(
    module: NativeAudioDecoderModule,
    frameBytes: Int,
    stream: PcmOutput,
    bufferSize: Int,
    generation: Long,
    source: DsdSource,
    byteRate: Double,
    label: String,
    uri: String?,
) {
    module.enterAudioThreadPriority()

    val block = 8192
    val left = ByteArray(block)
    val right = ByteArray(block)
    // One block plus room for a partial frame held over from the last round.
    val outLeft = ByteArray(block + 8)
    val outRight = ByteArray(block + 8)
    // A frame here is frameBytes bytes on each side, 4 for native DSD and 2 for DoP (with DoP 8192 bytes hold 4096 frames).
    // Filler written to both sides wherever silence is needed.
    val blank = ByteArray(frameBytes * 256) { 0x69.toByte() }

    val cancel = CancelCheck(generation, module)

    // Writes [count] frames of filler, 256 at a time; false once the stream refuses.
    fun writeSilence(count: Int): Boolean {
        var frames = count
        while (frames > 0) {
            val n = min(frames, 256)
            if (stream.writeInterleaved(blank, blank, n, cancel) < 0) return false
            frames -= n
        }
        return true
    }

    var heldBytes = 0
    var framesWritten = 0L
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
                // byteRate converts seconds to source positions, and positions are divided by byteRate to
                // get seconds back.
                val target = skipTo * byteRate
                // This rounds down to a multiple of frameBytes, so a target of 1003.7 with 2
                // bytes seeks to 1002.
                val to = (target.toLong() / frameBytes.toLong()) * frameBytes.toLong()
                val landed = source.seek(to)
                module.flushTrackForSeek()
                module.currentPosition = landed / byteRate
                if (!writeSilence(bufferSize / 50)) {
                    ended = true
                }
                // Bytes held over from the old position are dropped.
                heldBytes = 0
                continue
            }
            val got = source.read(left, right, left.size)
            // The end of data finishes the track normally. Held-over bytes short of a frame are
            // never written.
            if (got <= 0) break

            System.arraycopy(left, 0, outLeft, heldBytes, got)
            System.arraycopy(right, 0, outRight, heldBytes, got)
            heldBytes += got
            val frames = heldBytes / frameBytes

            // Only whole frames go to the stream; the remainder is held and
            // joined to the next round.
            if (frames > 0) {
                val playedFrames = stream.writeInterleaved(outLeft, outRight, frames, cancel)
                if (playedFrames < 0) {
                    // A refusal once playback was called off is not an error.
                    if (!cancel.isCancelled) {
                        val failure = stream.player.failure ?: "closed"
                        AudioReport.log("NativeAudioDecoder", "$label: the stream stopped taking data ($failure)")
                    }
                    // After a cancellation ended stays false, and the generation check below
                    // usually returns early.
                    ended = !cancel.isCancelled
                    break
                }
                val written = frameBytes * playedFrames
                val waiting = heldBytes - written
                if (waiting > 0) {
                    System.arraycopy(outLeft, written, outLeft, 0, waiting)
                    System.arraycopy(outRight, written, outRight, 0, waiting)
                }
                heldBytes = waiting
                framesWritten += playedFrames
                // A short write means the stream took less than offered, so the loop stops here.
                if (playedFrames < frames) break
            }
            module.currentPosition = source.position / byteRate
        }

        // Trailing silence, unless the module hands the stream over.
        if (!ended && generation == module.playbackGeneration.get() && module.isPlaying &&
            !module.handsOver(uri) && !writeSilence(bufferSize / 10)
        ) {
            ended = true
        }
    } finally {
        source.close()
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
    if (framesWritten == 0L || ended) {
        module.sendStateEvent("error", uri)
    } else if (!module.carryOn(generation, uri)) {
        // Let the USB output drain before reporting the end.
        module.drainUsb(generation, stream)
        module.sendStateEvent("ended", uri)
    }
    // The calls above may set isPlaying again, and in that case the wake lock is kept.
    if (!module.isPlaying) module.releaseWakeLock()
}
