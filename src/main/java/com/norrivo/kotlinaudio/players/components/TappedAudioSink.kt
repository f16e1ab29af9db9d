/*
 * Sits between an audio renderer and the real sink, optionally transforming PCM through a
 * processor and handing each written chunk to a tap. configure() records the encoding, rate and
 * frame size, then informs the tap and sets up the processor with the track's text tags. When
 * integer output is preferred, float input is refused, so the renderer has to pick another
 * encoding. handleBuffer() transforms a buffer once into the shared work buffer and remembers it
 * while the wrapped sink consumes it over possibly several calls. It passes the tap only the bytes
 * consumed, timestamped by their offset; flush() and reset() discard that pending state.
 */
package com.norrivo.kotlinaudio.players.components

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.extractor.metadata.id3.CommentFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.vorbis.VorbisComment
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wraps an [AudioSink]: PCM may be run through the registered [PcmProcessor] before it is
 * written, and a duplicate view of every written chunk is handed to the registered [PcmTap].
 */
internal class TappedAudioSink(sink: AudioSink) : ForwardingAudioSink(sink) {
    /**
     * Bytes per frame across all channels, using 4 bytes per float sample: 24-bit stereo gives 3 *
     * 2 = 6, and non-PCM gives 0.
     */
    private var frameBytes: Int = 0
    /**
     * Input buffer the sink has not yet fully accepted, compared by identity to detect a retry of
     * the same buffer.
     */
    private var pendingInput: ByteBuffer? = null
    /**
     * Whether pendingInput was transformed into work, so a retry feeds work again instead of
     * processing twice.
     */
    private var pendingProcessed = false
    private var processor: PcmProcessor? = null
    /**
     * Nothing in this class clears this, so after one failure no processor is created for the rest
     * of this sink's life.
     */
    private var processorFailed = false
    // Bits per sample (33 for float), or 0 when the current stream is not PCM in a known encoding.
    private var sampleFormat: Int = 0
    private var sampleRate: Int = 0
    /**
     * Direct little-endian output for the processor, reused while large enough and dropped on
     * reset.
     */
    private var work: ByteBuffer? = null

    /**
     * The processor is created from the registry factory on first use and kept across later
     * configures; a missing factory leaves processing off without marking failure.
     */
    private fun configureProcessor(sampleRate: Int, channels: Int, tags: Map<String, String>) {
        if (processorFailed) return
        try {
            val p = processor ?: PcmTapRegistry.processorFactory?.invoke()?.also { processor = it }
            p?.onTrackTags(tags)
            p?.configure(sampleRate, channels, sampleFormat)
        } catch (t: Throwable) {
            // The processor is dead; the music keeps playing, untouched
            disableProcessor(t)
        }
    }

    /**
     * Later startBuffer calls find no processor and pass audio through untouched.
     */
    private fun disableProcessor(t: Throwable) {
        Log.e("PrideNexPcmTap", "PCM processor failed; playing unprocessed", t)
        processor = null
        processorFailed = true
    }

    private fun dropPending() {
        pendingInput = null
        pendingProcessed = false
    }

    private fun isFloat(format: Format): Boolean =
        format.sampleMimeType == MimeTypes.AUDIO_RAW && format.pcmEncoding == C.ENCODING_PCM_FLOAT

    /** The sink's current position, or [Long.MIN_VALUE] if it cannot be read. */
    private fun positionUs(): Long =
        try {
            getCurrentPositionUs(false)
        } catch (t: Throwable) {
            Long.MIN_VALUE
        }

    /**
     * Reporting float as unsupported pushes the renderer toward an integer PCM encoding.
     */
    override fun getFormatSupport(format: Format): Int =
        if (PcmTapRegistry.preferIntegerOutput && isFloat(format)) {
            AudioSink.SINK_FORMAT_UNSUPPORTED
        } else {
            super.getFormatSupport(format)
        }

    /**
     * Mirrors getFormatSupport so both capability checks agree.
     */
    override fun supportsFormat(format: Format): Boolean =
        if (PcmTapRegistry.preferIntegerOutput && isFloat(format)) {
            false
        } else {
            super.supportsFormat(format)
        }

    /**
     * Returns true only when the processor is active and has written this buffer's output into
     * work. Non-PCM or empty input skips it. A new work buffer is 1.5 times the input (4096 bytes
     * allocates 6144), so slightly larger later buffers can reuse it.
     */
    private fun startBuffer(buffer: ByteBuffer): Boolean {
        val p = processor ?: return false
        if (sampleFormat == 0 || !buffer.hasRemaining()) return false

        return try {
            p.isActive() && run {
                val size = buffer.remaining()
                val out = work?.takeIf { it.capacity() >= size }
                    ?: ByteBuffer
                        .allocateDirect(size + size / 2)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .also { work = it }

                p.process(buffer, out)
                true
            }
        } catch (t: Throwable) {
            disableProcessor(t)
            false
        }
    }

    /** Collects the track's text tags; never throws, keeping whatever was read before a failure. */
    private fun tagsOf(format: Format): Map<String, String> {
        val metadata = format.metadata ?: return emptyMap()
        val map = HashMap<String, String>()
        try {
            for (i in 0 until metadata.length()) {
                // The first value seen for a key wins. Vorbis comments are keyed by their key,
                // while ID3 user text frames (TXXX, or TXX in ID3v2.2) and comment frames are
                // keyed by their description.
                when (val entry = metadata.get(i)) {
                    is VorbisComment -> if (map[entry.key] == null) map[entry.key] = entry.value
                    is TextInformationFrame ->
                        if (entry.id == "TXXX" || entry.id == "TXX") {
                            val description = entry.description
                            val value = entry.values.firstOrNull()
                            if (!description.isNullOrEmpty() && !value.isNullOrEmpty() && map[description] == null)
                                map[description] = value
                        }

                    is CommentFrame ->
                        // ID3v2 COMM carries an empty description when none was written
                        if (entry.description.isNotEmpty() && entry.text.isNotEmpty() && map[entry.description] == null)
                            map[entry.description] = entry.text
                }
            }
        } catch (t: Throwable) {
            Log.w("PrideNexPcmTap", "could not read the track's tags", t)
        }
        return map
    }

    override fun configure(
        inputFormat: Format,
        specifiedBufferSize: Int,
        outputChannels: IntArray?,
    ) {
        val sampleRate = inputFormat.sampleRate
        val channels = inputFormat.channelCount

        super.configure(inputFormat, specifiedBufferSize, outputChannels)
        // Any encoding outside these four yields 0, which turns off tapping and processing for
        // this stream.
        this.sampleFormat =
            when (inputFormat.pcmEncoding) {
                C.ENCODING_PCM_16BIT -> 16
                C.ENCODING_PCM_24BIT -> 24
                C.ENCODING_PCM_32BIT -> 32
                C.ENCODING_PCM_FLOAT -> 33
                else -> 0
            }

        this.sampleRate = sampleRate
        this.frameBytes = (if (sampleFormat == 33) 4 else sampleFormat / 8) * channels

        // A buffer half-written under the old format must not be resumed under the new one.
        dropPending()
        if (sampleFormat == 0) return

        PcmTapRegistry.tap?.onConfigure(sampleRate, channels, sampleFormat)
        configureProcessor(sampleRate, channels, tagsOf(inputFormat))
    }

    override fun play() {
        super.play()
        // positionUs() may return Long.MIN_VALUE when the sink cannot report a position.
        PcmTapRegistry.tap?.onPlayState(true, positionUs())
    }

    override fun pause() {
        super.pause()
        PcmTapRegistry.tap?.onPlayState(false, positionUs())
    }

    override fun flush() {
        super.flush()
        dropPending()
        // Processor state from before the flush must not carry into the resumed audio.
        processor?.reset()
        PcmTapRegistry.tap?.onFlush()
    }

    override fun reset() {
        super.reset()
        dropPending()
        processor?.reset()
        work = null

        PcmTapRegistry.tap?.onFlush()
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        // Read once so a single tap receives this whole call.
        val tap = PcmTapRegistry.tap

        // A retry with the same buffer object reuses the earlier decision and the already
        // transformed bytes in work.
        val transformed = if (pendingInput === buffer) pendingProcessed else startBuffer(buffer)
        val feed = if (transformed) work!! else buffer

        // The sink may take only part of the buffer; remember it so a retry with the same buffer is not processed twice
        pendingInput = buffer
        pendingProcessed = transformed
        // The sink advances feed's position by what it consumed, so start..end is exactly the
        // newly written bytes.
        val start = feed.position()
        val accepted = super.handleBuffer(feed, presentationTimeUs, encodedAccessUnitCount)
        val end = feed.position()

        if (tap != null && sampleFormat != 0 && end > start) {
            // The duplicate shares the bytes but has its own position and limit, so the tap cannot
            // move what the sink reads next.
            val view = feed.duplicate().apply {
                limit(end)
                position(start)
            }

            // Samples further into the buffer start later
            val offsetUs =
                if (frameBytes > 0 && sampleRate > 0) {
                    (start / frameBytes) * 1_000_000L / sampleRate
                } else {
                    0L
                }
            // Starting 9600 bytes into 16-bit stereo at 48 kHz means 2400 frames, so the chunk is
            // stamped 50000 us after presentationTimeUs.
            tap.onPcm(view, sampleFormat, presentationTimeUs + offsetUs, positionUs())
        }
        // `accepted` false only means "come back with the rest".
        if (accepted) {
            // The sink read work, not buffer, so buffer is marked fully consumed for the caller.
            if (transformed) buffer.position(buffer.limit())
            dropPending()
        }

        return accepted
    }
}
