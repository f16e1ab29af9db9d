/*
 * Decodes a DST-compressed DSD stream chunk by chunk through a native decoder and hands it out as
 * separate left and right byte streams. read pulls 12-byte chunk headers from a stream opened at
 * nextOffset, skips every chunk that is not DSTF, decodes each DSTF payload into decodeBuffer and
 * copies bytes out until the buffer is used up. Positions and length count bytes per channel, with
 * frameBytes of them in each DST frame. seek turns a position into a frame number, finds that
 * frame's chunk through frameIndex or a probe stream, and resets the stream, decoder and buffers
 * so the next read starts there.
 */
package app.audio

import com.pridenex.WmaSoftDecoder
import java.io.InputStream

internal class DstDecodingSource(
    private val source: NativeDecoderCall,
    private val dataStart: Long,
    private val dataEnd: Long,
    private val frameCount: Long,
    frameDivisor: Int,
    override val channels: Int,
    override val sampleRate: Int,
) : DsdSource {
    private var decoderHandle = WmaSoftDecoder.nativeInitDstRaw(sampleRate, channels)
    /**
     * Bytes per channel in one frame: a rate of 2822400 with a divisor of 75 gives 2822400 / 8 /
     * 75 = 4704. A divisor below 1 counts as 1.
     */
    private val frameBytes = sampleRate / 8 / maxOf(1, frameDivisor)
    private val totalBytes = frameCount * frameBytes
    override val length: Long = totalBytes

    override var position: Long = 0
        private set

    private var nextOffset = dataStart
    private var currentFrame = 0L
    private val header = ByteArray(12)
    private var frameBuffer = ByteArray(65536)
    /**
     * Holds one decoded frame interleaved by channel, one byte per channel in turn, sized at twice
     * one frame for all channels.
     */
    private val decodeBuffer = ByteArray(frameBytes * maxOf(1, channels) * 2)
    /**
     * decodedFrames is how many per-channel positions decodeBuffer holds and framePos how many
     * read has copied out; when they meet, the next chunk is decoded.
     */
    private var decodedFrames = 0
    private var framePos = 0
    /**
     * Opened by read at nextOffset on first use, and dropped by seek and close.
     */
    private var input: InputStream? = null

    /** File offsets of the DSTF chunks found so far, by frame number. */
    private var frameIndex = LongArray(frameCount.coerceIn(1L, 65536L).toInt())

    /** Number of frames recorded in [frameIndex]. */
    private var indexedFrames = 0L

    override fun close() {
        try {
            input?.close()
        } catch (_: Exception) {
        }
        input = null
        // The handle is zeroed after release, so a second close does nothing and read stops once
        // its buffer is used up.
        if (decoderHandle != 0L) WmaSoftDecoder.nativeRelease(decoderHandle)
        decoderHandle = 0L
    }

    /** Records [offset] for [frame] when it is the next frame the index is missing. */
    fun recordSeekPoint(frame: Long, offset: Long) {
        // Only appends in order: a frame below indexedFrames is already known, and one above it
        // would leave a gap, so both are ignored.
        if (frame != indexedFrames) return
        if (frame >= frameIndex.size) {
            frameIndex = frameIndex.copyOf(frameIndex.size * 2)
        }
        frameIndex[frame.toInt()] = offset
        indexedFrames++
    }

    override fun seek(frame: Long): Long {
        // Takes a byte position, not a frame: with 4704 bytes per frame, 10000 becomes frame 2 and
        // the position snaps back to 9408. The end of the stream maps to the last frame.
        val clamped = frame.coerceIn(0, length)
        val targetFrame = (clamped / frameBytes).coerceAtMost(maxOf(frameCount - 1, 0L))
        val offset = locateFrame(targetFrame)
        // When the frame cannot be found, the stream stays as it was and the old position is
        // returned.
        if (offset < 0) return position

        try {
            input?.close()
        } catch (_: Exception) {
        }
        input = null
        nextOffset = offset
        currentFrame = targetFrame
        // Dropping the stream and flushing the decoder makes the next read reopen at the frame's
        // chunk with no decoder state from the old place.
        if (decoderHandle != 0L) WmaSoftDecoder.nativeFlush(decoderHandle)
        decodedFrames = 0
        framePos = 0
        position = targetFrame * frameBytes
        return position
    }

    private fun locateFrame(frame: Long): Long {
        // Known frames come straight from the index; others are found by scanning headers on a
        // separate stream, so the one read uses stays where it is.
        if (frame < indexedFrames) return frameIndex[frame.toInt()]

        // Walk the chunks on from the last indexed frame.
        var walkFrame = if (indexedFrames > 0) indexedFrames - 1 else 0L
        // Starting at the last indexed frame re-reads that chunk; recordSeekPoint ignores it since
        // it is already known.
        var walkOffset = if (indexedFrames > 0) frameIndex[indexedFrames.toInt() - 1] else dataStart
        val probe = source.openStream() ?: return -1
        return try {
            StreamUtil.skipFully(probe, walkOffset)
            val probeHeader = ByteArray(12)
            while (walkOffset + 12 <= dataEnd &&
                StreamUtil.readUpTo(probe, probeHeader, 12) >= 12
            ) {
                var probeSize = 0L
                // The size is the 8 bytes after the 4-byte ID, read big-endian; a set top bit
                // makes it negative and ends the walk.
                for (i in 4 until 12) probeSize = (probeSize shl 8) or (probeHeader[i].toLong() and 0xFF)
                if (probeSize < 0) break
                // Chunks are padded to an even length, so a 5-byte chunk takes 6 bytes.
                val probePadded = probeSize + (probeSize and 1)
                if (String(probeHeader, 0, 4, Charsets.US_ASCII) == "DSTF") {
                    // Every DSTF chunk passed is indexed, so later seeks to these frames need no
                    // scan.
                    recordSeekPoint(walkFrame, walkOffset)
                    if (walkFrame == frame) return walkOffset
                    walkFrame++
                }
                StreamUtil.skipFully(probe, probePadded)
                walkOffset += 12 + probePadded
            }
            -1
        } finally {
            try {
                probe.close()
            } catch (_: Exception) {
            }
        }
    }

    override fun read(left: ByteArray, right: ByteArray, count: Int): Int {
        var framesRead = 0
        // count is the number of bytes to fill in each of left and right.
        byteOffset@ while (framesRead < count) {
            if (position >= length) break
            if (framePos >= decodedFrames) {
                if (decoderHandle == 0L) break
                if (input == null) {
                    input = source.openStream()?.also { StreamUtil.skipFully(it, nextOffset) }
                    if (input == null) break
                }
                var frameSize = 0L
                var padded = 0L
                var frameOffset = 0L
                while (true) {
                    // Reaching dataEnd or the end of the stream ends the read with the bytes
                    // copied so far.
                    if (nextOffset + 12 > dataEnd || StreamUtil.readUpTo(input!!, header, 12) < 12) return framesRead
                    val id = String(header, 0, 4, Charsets.US_ASCII)
                    frameSize = 0L
                    for (i in 4 until 12) frameSize = (frameSize shl 8) or (header[i].toLong() and 0xFF)
                    // Keeps twice the chunk size within an Int.
                    if (frameSize < 0 || frameSize > 1073741823L) return framesRead
                    padded = frameSize + (frameSize and 1)
                    frameOffset = nextOffset
                    nextOffset += 12 + padded
                    if (id == "DSTF") break
                    StreamUtil.skipFully(input!!, padded)
                }
                // A chunk that claims more bytes than remain before dataEnd stops the read.
                val available = dataEnd - frameOffset - 12
                if (frameSize > available) break
                recordSeekPoint(currentFrame, frameOffset)
                // Grows to twice the chunk size but no further than the bytes left before dataEnd,
                // which is at least frameSize since the check above passed.
                if (frameSize > frameBuffer.size) frameBuffer = ByteArray(minOf(frameSize * 2, available).toInt())
                if (StreamUtil.readUpTo(input!!, frameBuffer, frameSize.toInt()) < frameSize.toInt()) break
                if (padded > frameSize) StreamUtil.skipFully(input!!, padded - frameSize)
                currentFrame++
                val decoded = WmaSoftDecoder.nativeDecodeRaw(
                    decoderHandle,
                    frameBuffer,
                    frameSize.toInt(),
                    decodeBuffer,
                )
                if (decoded > 0) {
                    // decoded counts bytes across all channels, so dividing by channels gives
                    // positions per channel.
                    decodedFrames = decoded / channels
                } else {
                    // A frame that fails to decode becomes DSD silence.
                    java.util.Arrays.fill(decodeBuffer, 0, frameBytes * channels, 0x69.toByte())
                    decodedFrames = frameBytes
                }
                framePos = 0
                continue@byteOffset
            }
            val toCopy = minOf(count - framesRead, decodedFrames - framePos)
            for (i in 0 until toCopy) {
                val sourceIndex = (framePos + i) * channels
                left[framesRead + i] = decodeBuffer[sourceIndex]
                // Mono input is copied to both sides.
                right[framesRead + i] = if (channels >= 2) {
                    decodeBuffer[sourceIndex + 1]
                } else {
                    decodeBuffer[sourceIndex]
                }
            }
            framesRead += toCopy
            framePos += toCopy
            position += toCopy
        }
        return framesRead
    }
}
