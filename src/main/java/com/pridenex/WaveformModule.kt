/*
 * Turns an audio file into a fixed number of loudness levels for drawing a waveform, exposed to
 * React Native as analyze. analyze only queues work on a single worker thread. analyzeTask checks
 * an on-disk byte cache, then picks a format reader by extension and falls back to the MediaCodec
 * path when that reader returns null. It then fills empty bins, shapes the levels into [0,1],
 * caches them and resolves the promise. Each reader marks bins it could not sample with NO_DATA,
 * which fillGaps relies on, and all file access goes through openRandom and readAt, which seek a
 * stream's channel to read at any offset.
 */
package com.pridenex

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import app.audio.AsfDemuxer
import app.audio.DeferredAction
import app.audio.ModuleThreadFactory
import app.audio.ReplayGainHelper
import app.audio.HeaderReader
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.sqrt

/**
 * On-demand waveform analysis. analyze(uri, ext, count) decodes the file off the UI thread,
 * reduces it to `count` (16..1024) levels in [0,1], caches them on disk keyed by the file's
 * uri+size+count, and resolves that cached hit on later calls.
 *
 * DSD formats (dsf/dff) are measured from their 1-bit density. WAV/AIFF are read in-process,
 * WavPack/APE go through LosslessDecoder, WMA/ASF through WmaSoftDecoder, and every other
 * format - or any of those that yields nothing - goes through MediaExtractor + MediaCodec.
 */
class WaveformModule(private val reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Marks a bin that no sample reached; fillGaps treats any negative value as missing, and
         * real RMS levels are never negative, so the two cannot collide.
         */
        private const val NO_DATA = -1f
        /**
         * Versioned cache folder under filesDir; each entry is a raw file holding one byte per
         * bin.
         */
        private const val CACHE_DIR = "waveforms-v2"
        /**
         * Each read is also trimmed so it never runs past the end of the data region.
         */
        private const val WINDOW_BYTES = 32768 // sample-scan window per bin region
        /**
         * With WINDOW_BYTES this reads at most 4 × 32768 = 131072 bytes per bin, so WAV, AIFF and
         * DSD work grows with the bin count rather than the file length.
         */
        private const val WINDOWS_PER_BIN = 4

        /**
         * Older cache folder, deleted by analyzeTask on the first analysis of each module
         * instance.
         */
        private const val LEGACY_CACHE_DIR = "waveforms"

        /**
         * Static bridge to the private instance method, taking its arguments in the same order
         * that analyze passes them to DeferredAction.
         */
        @JvmStatic
        fun analyzeTask(module: WaveformModule, count: Int, uri: String, promise: Promise, extension: String?) =
            module.analyzeTask(uri, extension, count, promise)

        /**
         * Static access to the private openRandom; the caller must close the returned stream,
         * which is null when the uri can't be opened.
         */
        @JvmStatic
        fun openStream(module: WaveformModule, uri: String): FileInputStream? = module.openRandom(uri)
        private const val TAG = "Waveform"

        /**
         * Builds a thread named audio-waveform with priority 2, below the platform's normal
         * priority of 5.
         */
        @JvmStatic
        fun newWaveformThread(r: Runnable): Thread = Thread(r, "audio-waveform").apply { priority = 2 }
    }

    /**
     * A single worker, so analyses run one at a time in submission order, and cache writes from
     * this module never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        ModuleThreadFactory(8).newThread(r)
    }
    /**
     * Flipped on the first analysis so the legacy folder is removed only once per module instance.
     */
    private val legacyCleared = AtomicBoolean(false)

    override fun getName() = "WaveformModule"

    /** Lets the worker go, once its queued analyses are done, when the module is torn down. */
    override fun invalidate() {
        // shutdown lets queued tasks finish but refuses new ones, so execute throws
        // RejectedExecutionException for any later analyze call.
        executor.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun analyze(uri: String, extension: String?, count: Int, promise: Promise) {
        // Returns at once; the promise is resolved later on the worker, with a result map, or with
        // null when nothing could be measured.
        executor.execute(DeferredAction(this, count, uri, promise, extension))
    }

    /** One analysis, on the worker thread (DeferredAction 0): the levels of [uri], cached, to [promise]. */
    private fun analyzeTask(uri: String, extension: String?, count: Int, promise: Promise) {
        run execute@{
            // Any exception below resolves null rather than rejecting, so the JS side sees a
            // failure the same way as missing data.
            try {
                // compareAndSet lets only the first caller delete the legacy folder; a failed
                // delete is ignored and not retried.
                if (legacyCleared.compareAndSet(false, true)) {
                    try { File(reactContext.filesDir, LEGACY_CACHE_DIR).deleteRecursively() } catch (_: Exception) {}
                }
                // Out-of-range counts are clamped, e.g. 8 becomes 16 and 5000 becomes 1024; the
                // clamped value sets both the key and the result length.
                val bins = count.coerceIn(16, 1024)
                // Size is in the key, so a replaced file of a different length misses the cache;
                // an unreadable size becomes 0 and still keys an entry.
                val size = fileSizeOf(uri)
                val dir = File(reactContext.filesDir, CACHE_DIR)
                dir.mkdirs()
                // Hashing gives a fixed 40-character hex file name, whatever characters the uri
                // contains.
                val key = sha1("$uri|$size|$bins")
                val cacheFile = File(dir, "$key.bin")
                // A file whose length differs from bins, such as a cut-short write, is ignored and
                // recomputed.
                if (cacheFile.isFile && cacheFile.length() == bins.toLong()) {
                    val bytes = cacheFile.readBytes()
                    // Bytes are read unsigned: a stored 0xFF gives 255/255 = 1.0 and 0x80 gives
                    // 128/255 ≈ 0.502.
                    promise.resolve(result(bytes.map { (it.toInt() and 0xff) / 255f }.toFloatArray(), true))
                    return@execute
                }
                // An explicit extension wins over the uri suffix; e.g. ".FLAC" becomes flac, and a
                // uri with no dot yields an empty string, which reaches the codec branch.
                val ext = (extension ?: uri.substringAfterLast('.', "")).lowercase(Locale.ROOT).removePrefix(".")
                val levels = when (ext) {
                    "dsf" -> analyzeDsf(uri, size, bins)
                    "dff" -> analyzeDff(uri, size, bins)
                    "wav", "wave" -> analyzeWav(uri, size, bins)
                    "aif", "aiff" -> analyzeAiff(uri, size, bins)
                    "wma", "asf" -> analyzeWma(uri, size, bins)
                    "wv", "ape" -> analyzeLossless(uri, ext, bins)
                    else -> analyzeWithCodec(uri, bins) // mp3, aac/m4a, ogg, and unknown containers (e.g. mpc)
                } ?: analyzeWithCodec(uri, bins)
                // Null here means the codec path failed too; nothing is cached, so the next call
                // tries again.
                if (levels == null) {
                    promise.resolve(null)
                    return@execute
                }
                // Gaps are filled before shaping so missing bins take a neighbour's level instead
                // of being floored to silence by shape.
                fillGaps(levels)
                val shaped = shape(levels)
                try {
                    // One byte per bin; e.g. 0.5 × 255 = 127.5 truncates to 127, which reads back
                    // as about 0.498.
                    val bytes = ByteArray(bins) { (shaped[it] * 255f).toInt().coerceIn(0, 255).toByte() }
                    // A failed cache write is ignored; the computed levels are still returned.
                    FileOutputStream(cacheFile).use { it.write(bytes) }
                } catch (_: Exception) {}
                // This result holds the unquantised floats, so it can differ slightly from what
                // later cache hits return.
                promise.resolve(result(shaped, false))
            } catch (e: Exception) {
                Log.w(TAG, "analyze failed for $uri: ${e.message}")
                promise.resolve(null)
            }
        }
    }

    /**
     * AIFF: walks the big-endian chunks after the 12-byte FORM header, keeps channel count and
     * sample size from COMM, and measures the first SSND chunk as big-endian PCM.
     */
    private fun analyzeAiff(uri: String, size: Long, bins: Int): FloatArray? {
        val s = openRandom(uri) ?: return null
        s.use { stream ->
            val head = ByteArray(12)
            if (readAt(stream, 0, head, 12) < 12 || String(head, 0, 4) != "FORM") return null
            var pos = 12L
            // These 16-bit stereo defaults stand if SSND comes before any COMM chunk.
            var bits = 16
            var ch = 2
            var guard = 0
            val chunkHeader = ByteArray(8)
            // guard caps the walk at 128 chunks, so a file made of many tiny chunks can't keep it
            // going.
            while (pos + 8 <= size && guard++ < 128) {
                if (readAt(stream, pos, chunkHeader, 8) < 8) return null
                val id = String(chunkHeader, 0, 4)
                // Masked so the 32-bit length is read as unsigned.
                val len = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
                if (id == "COMM") {
                    val c = ByteArray(18)
                    // Only 8 bytes are required, enough for the channel count at bytes 0–1 and the
                    // sample size at bytes 6–7.
                    if (readAt(stream, pos + 8, c, 18) < 8) return null
                    ch = ByteBuffer.wrap(c, 0, 2).order(ByteOrder.BIG_ENDIAN).short.toInt()
                    bits = ByteBuffer.wrap(c, 6, 2).order(ByteOrder.BIG_ENDIAN).short.toInt()
                } else if (id == "SSND") {
                    val off = ByteArray(8)
                    if (readAt(stream, pos + 8, off, 8) < 8) return null
                    val offset = ByteBuffer.wrap(off, 0, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
                    // Data starts after the 8-byte chunk header, the 8 bytes holding offset and
                    // block size, and offset bytes of padding; e.g. pos 36 with offset 0 gives 52.
                    val dataPos = pos + 8 + 8 + offset
                    // Clamped to the bytes actually in the file, so a cut-short file still
                    // measures what is present.
                    val dataSize = min(len - 8 - offset, size - dataPos)
                    if (dataSize <= 0) return null
                    // littleEndian false makes 8-bit samples signed and wider samples big-endian
                    // in stridedLevels.
                    return stridedLevels(stream, dataPos, dataSize, bins, bits, ch, false, false)
                }
                // Odd-length chunks carry one pad byte; e.g. len 17 advances 8 + 17 + 1 = 26.
                pos += 8 + len + (len and 1) // chunks are word-aligned
            }
            return null
        }
    }

    /** DFF (DSDIFF): walks the chunks up to the "DSD " chunk and measures its bit density. */
    private fun analyzeDff(uri: String, size: Long, bins: Int): FloatArray? {
        val s = openRandom(uri) ?: return null
        s.use { stream ->
            val head = ByteArray(16)
            // The chunk walk starts after the FRM8 id, its 8-byte size and the 4-byte form type.
            if (readAt(stream, 0, head, 16) < 16 || String(head, 0, 4) != "FRM8") return null
            var pos = 16L
            var guard = 0
            val chunkHeader = ByteArray(12)
            while (pos + 12 <= size && guard++ < 256) {
                if (readAt(stream, pos, chunkHeader, 12) < 12) return null
                val id = String(chunkHeader, 0, 4)
                // Chunk sizes here are 64-bit big-endian; a negative value, with the top bit set,
                // aborts.
                val len = ByteBuffer.wrap(chunkHeader, 4, 8).order(ByteOrder.BIG_ENDIAN).long
                if (len < 0) return null
                // The length is clamped to what remains of the file after this 12-byte header.
                if (id == "DSD ") return dsdDensityLevels(stream, pos + 12, min(len, size - pos - 12), bins)
                pos += 12 + len + (len and 1L) // DFF chunks are word-aligned too
            }
            return null
        }
    }

    /** DSF: a 92-byte header that ends with the "data" chunk header, then the DSD data. */
    private fun analyzeDsf(uri: String, size: Long, bins: Int): FloatArray? {
        val s = openRandom(uri) ?: return null
        s.use { stream ->
            val head = ByteArray(92)
            if (readAt(stream, 0, head, 92) < 92 || String(head, 0, 4) != "DSD ") return null
            val bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            // The file-size field is used only to cap the data region, and only when it exceeds
            // 92.
            val totalSize = bb.getLong(20)
            if (String(head, 80, 4) != "data") return null
            // The data chunk size counts its own 12-byte header, hence - 12; e.g. 1,000,012
            // declared in a 2,000,000-byte file gives min(1,000,000, 1,999,908) = 1,000,000.
            val dataSize = min(bb.getLong(84) - 12, (if (totalSize > 92) min(totalSize, size) else size) - 92)
            if (dataSize <= 0) return null
            return dsdDensityLevels(stream, 92, dataSize, bins)
        }
    }

    /** WavPack/APE through the native LosslessDecoder; each decoded block is sampled with a stride. */
    private fun analyzeLossless(uri: String, ext: String, bins: Int): FloatArray? {
        // Any failure to open yields null, which sends the file to the codec path.
        val decoder = try { LosslessDecoder.open(reactContext, uri, ext, true) } catch (_: Exception) { null } ?: return null
        decoder.use {
            val info = decoder.info
            val total = info.totalFrames
            if (total <= 0) return null
            val sums = DoubleArray(bins); val counts = LongArray(bins)
            val pcm = FloatArray(info.channels * 4096)
            while (true) {
                // The position is read before decoding, so a block lands in the bin where it
                // starts; e.g. frame 441,000 of 4,410,000 with 100 bins gives bin 10.
                val pos = if (decoder.handle == 0L) 0L else LosslessDecoder.nativePosition(decoder.handle)
                val handle = decoder.handle
                val n = if (handle == 0L) 0 else LosslessDecoder.nativeReadFloat(handle, pcm)
                if (n <= 0) break
                val bin = (pos.toDouble() / total * bins).toInt().coerceIn(0, bins - 1)
                // The stride keeps reads near 4096 per block and is forced odd, so on interleaved
                // audio it moves across channels instead of landing on one; e.g. n = 8192 gives 2,
                // made 3.
                val stride = (n / 4096).coerceAtLeast(1) or 1
                var i = 0
                while (i < n) { val v = pcm[i]; sums[bin] += v * v; counts[bin]++; i += stride }
            }
            // Bins the decoder never reached stay NO_DATA for fillGaps.
            return FloatArray(bins) { if (counts[it] > 0) sqrt(sums[it] / counts[it]).toFloat() else NO_DATA }
        }
    }

    /** Generic in-process PCM analysis: scans only a window inside each bin's byte slice. */
    private fun analyzeWav(uri: String, size: Long, bins: Int): FloatArray? {
        val s = openRandom(uri) ?: return null
        s.use { stream ->
            val info = HeaderReader.readWavInfo(stream, size) ?: return null
            val dataPos = info.dataOffset.takeIf { it >= 0 } ?: return null
            // A negative size from the header counts as unknown and becomes everything after
            // dataPos.
            val dataSize = info.dataSize.takeIf { it >= 0 } ?: (size - dataPos)
            if (dataSize <= 0) return null
            // littleEndian true also selects unsigned 8-bit handling; format code 3 marks IEEE
            // float samples.
            return stridedLevels(stream, dataPos, dataSize, bins, info.bitsPerSample, info.channels, true, info.audioFormat == 3)
        }
    }

    /** Throttled MediaExtractor + MediaCodec analysis for lossy/proprietary formats. */
    private fun analyzeWithCodec(uri: String, bins: Int): FloatArray? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            when {
                // content uris go through the resolver, file uris become a path, and anything else
                // is passed as given.
                uri.startsWith("content://") -> extractor.setDataSource(reactContext, Uri.parse(uri), null)
                uri.startsWith("file://") -> extractor.setDataSource(ReplayGainHelper.filePath(uri))
                else -> extractor.setDataSource(uri)
            }
            var track = -1
            var format: MediaFormat? = null
            // Only the first audio track is decoded.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { track = i; format = f; break }
            }
            if (format == null) return null
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            // The duration maps presentation times to bins, so a file without one yields null.
            if (durationUs <= 0) return null
            extractor.selectTrack(track)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val sums = DoubleArray(bins)
            val counts = LongArray(bins)
            val info = MediaCodec.BufferInfo()
            // When the deadline passes, the bins filled so far are returned and the rest become
            // gaps.
            val deadline = System.currentTimeMillis() + 90_000 // bounded even on degenerate files
            var inputDone = false
            var outputDone = false
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT

            while (!outputDone && System.currentTimeMillis() < deadline) {
                if (!inputDone) {
                    // 10 ms timeouts on both queues keep the loop alternating between feeding and
                    // draining without blocking on either.
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val input = codec.getInputBuffer(inIndex) ?: continue
                        val read = extractor.readSampleData(input, 0)
                        if (read < 0) {
                            // An empty buffer flagged end-of-stream makes the decoder flush;
                            // outputDone is set only when that flag returns on an output buffer.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, read, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        // Without KEY_PCM_ENCODING the 16-bit default is kept.
                        if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) pcmEncoding = f.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    }
                    outIndex >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIndex)
                        if (outBuf != null && info.size > 0) {
                            // e.g. a buffer 30 s into a 180 s track with 100 bins goes to bin 16;
                            // times past the duration clamp to the last bin.
                            val bin = ((info.presentationTimeUs.toDouble() / durationUs) * bins).toInt().coerceIn(0, bins - 1)
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            // Decoded PCM is in native byte order, and the float or short view
                            // takes the order set here.
                            outBuf.order(ByteOrder.nativeOrder())
                            var sum = 0.0
                            var n = 0L
                            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                val fb = outBuf.asFloatBuffer()
                                val total = fb.remaining()
                                // Odd stride as in the other decoders, so each buffer costs
                                // roughly 4096 reads at most.
                                val stride = (total / 4096).coerceAtLeast(1) or 1
                                var i = 0
                                while (i < total) { val s = fb.get(i); sum += s * s; n++; i += stride }
                            } else {
                                val sb = outBuf.asShortBuffer()
                                val total = sb.remaining()
                                val stride = (total / 4096).coerceAtLeast(1) or 1
                                var i = 0
                                // 16-bit samples are scaled into [-1, 1) by 32768.
                                while (i < total) { val s = sb.get(i) / 32768f; sum += s * s; n++; i += stride }
                            }
                            sums[bin] += sum
                            counts[bin] += n
                        }
                        // Every dequeued buffer is released, empty or not, so the codec keeps
                        // buffers to hand out.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            }
            // RMS over every value sampled into the bin, across all buffers that landed there.
            return FloatArray(bins) { if (counts[it] > 0) sqrt(sums[it] / counts[it]).toFloat() else NO_DATA }
        } catch (e: Exception) {
            Log.w(TAG, "codec analysis failed: ${e.message}")
            return null
        } finally {
            // Cleanup runs on success, failure and early return alike; each step swallows its own
            // exception so later releases still run.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { extractor.release() } catch (_: Exception) {}
        }
    }

    /**
     * WMA/ASF decode through the app's ASF demuxer (AsfDemuxer) and WmaSoftDecoder. Streams the whole file
     * sample by sample; each decoded block is sampled with a stride into its time bin.
     */
    private fun analyzeWma(uri: String, size: Long, bins: Int): FloatArray? {
        // Without the native decoder, null sends the file to the codec path.
        if (!WmaSoftDecoder.available) return null
        // parseAsf gets a lambda that opens a fresh stream, so the demuxer can open the file
        // itself.
        val asf: AsfDemuxer = try { AsfDemuxer.parseAsf({ openRandom(uri) }, size) } catch (_: Exception) { return null }
        var handle = 0L
        try {
            val info = asf.info
            // The duration is in seconds, and the bin formula converts timeUs to seconds to match it.
            val durationSec = info.durationSec
            if (durationSec <= 0) return null
            // The header's bytes per second become bits per second; empty codec data is passed as
            // null.
            handle = try { WmaSoftDecoder.nativeInit(info.formatTag, info.sampleRate, info.channels,
                info.blockAlign, info.avgBytesPerSec * 8, info.codecData.takeIf { it.isNotEmpty() }) }
                catch (e: Exception) { 0L }
            if (handle == 0L) return null
            val sums = DoubleArray(bins); val counts = LongArray(bins)
            // n from each decode is used as the number of filled entries in this buffer.
            val pcm = FloatArray(65536)
            while (true) {
                val s = asf.nextSample() ?: break
                val n = WmaSoftDecoder.nativeDecode(handle, s.data, s.data.size, pcm)
                if (n > 0) {
                    // e.g. a sample at 45,000,000 µs in a 180 s file with 200 bins lands in bin
                    // 50.
                    val bin = ((((s.timeUs / 1e6) / durationSec) * bins).toInt()).coerceIn(0, bins - 1)
                    val stride = (n / 4096).coerceAtLeast(1) or 1
                    var i = 0
                    while (i < n) { val v = pcm[i]; sums[bin] += v * v; counts[bin]++; i += stride }
                }
            }
            return FloatArray(bins) { if (counts[it] > 0) sqrt(sums[it] / counts[it]).toFloat() else NO_DATA }
        } catch (e: Exception) {
            return null
        } finally {
            // The native handle is released only if init succeeded; the demuxer is closed once
            // parsed, whatever happened.
            if (handle != 0L) try { WmaSoftDecoder.nativeRelease(handle) } catch (_: Exception) {}
            try { asf.close() } catch (_: Exception) {}
        }
    }

    /** Reduces one interleaved PCM region to `bins` RMS levels, reading WINDOWS_PER_BIN frame-aligned windows spread across each bin's slice. 32-bit integers are scaled by Int.MAX_VALUE. */
    private fun stridedLevels(
        stream: FileInputStream, dataPos: Long, dataSize: Long, bins: Int,
        bits: Int, channels: Int, littleEndian: Boolean, isFloat: Boolean,
    ): FloatArray? {
        if (bits !in listOf(8, 16, 24, 32)) return null // other depths are left to the caller's fallback
        val bps = bits / 8
        // One sample per channel; e.g. 24-bit stereo gives 3 × 2 = 6 bytes. A channel count below
        // 1 counts as 1.
        val frame = bps * channels.coerceAtLeast(1)
        val levels = FloatArray(bins) { NO_DATA }
        val buf = ByteArray(WINDOW_BYTES)
        val bb = ByteBuffer.wrap(buf).order(if (littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        for (bin in 0 until bins) {
            var sum = 0.0
            var n = 0L
            for (w in 0 until WINDOWS_PER_BIN) {
                // Evenly spaced window starts: dataSize 40,000,000 with 100 bins gives 400 windows
                // 100,000 bytes apart, so window w of bin b starts at (4b + w) × 100,000.
                val rawPos = dataPos + (bin.toLong() * WINDOWS_PER_BIN + w) * dataSize / (bins.toLong() * WINDOWS_PER_BIN)
                // Rounding down to a frame boundary makes each read begin with the first channel
                // of a frame.
                val pos = dataPos + ((rawPos - dataPos) / frame * frame) // frame-align
                // Trimmed to the data end and to whole frames; e.g. 32768 bytes with 6-byte frames
                // becomes 32766.
                val len = (min(WINDOW_BYTES.toLong(), dataPos + dataSize - pos) / frame * frame).toInt()
                if (len <= 0) continue
                // read can be short or -1; the loop then scans only what arrived.
                val read = readAt(stream, pos, buf, len)
                var i = 0
                // All channels are summed together, so the bin's RMS spans every channel.
                while (i + bps <= read) {
                    val v = when {
                        isFloat && bits == 32 -> bb.getFloat(i)
                        // 8-bit WAV is unsigned, 8-bit AIFF signed.
                        bits == 8 -> (if (littleEndian) (buf[i].toInt() and 0xFF) - 128 else buf[i].toInt()) / 128f
                        // Absolute gets on bb use its byte order, so one branch serves both
                        // endiannesses.
                        bits == 16 -> bb.getShort(i) / 32768f
                        bits == 24 -> {
                            // Only the top byte keeps its sign, which sign-extends the 24-bit
                            // value; e.g. FF FF FF little-endian gives -1.
                            val s24 = if (littleEndian)
                                (buf[i].toInt() and 0xFF) or ((buf[i + 1].toInt() and 0xFF) shl 8) or (buf[i + 2].toInt() shl 16)
                            else
                                (buf[i + 2].toInt() and 0xFF) or ((buf[i + 1].toInt() and 0xFF) shl 8) or (buf[i].toInt() shl 16)
                            // Dividing by 2^23 maps full scale to about ±1.
                            s24 / 8388608f
                        }
                        else -> bb.getInt(i) / Int.MAX_VALUE.toFloat()
                    }
                    sum += v * v
                    n++
                    i += bps
                }
            }
            // Bins whose windows all came back empty stay NO_DATA.
            if (n > 0) levels[bin] = sqrt(sum / n).toFloat()
        }
        return levels
    }

    /** DSD level: RMS of each 32-byte block's set-bit density deviation from 50%. NO_DATA when nothing was sampled. */
    private fun dsdDensityLevels(stream: FileInputStream, dataPos: Long, dataSize: Long, bins: Int): FloatArray {
        val levels = FloatArray(bins) { NO_DATA }
        val buf = ByteArray(WINDOW_BYTES)
        // Windows spread as in stridedLevels, but with no frame alignment.
        val windows = bins * WINDOWS_PER_BIN
        for (bin in 0 until bins) {
            var sum = 0.0
            var n = 0L
            // Several windows per bin, spread across the bin's slice (as in the PCM analyser).
            for (w in 0 until WINDOWS_PER_BIN) {
                val idx = bin * WINDOWS_PER_BIN + w
                // Multiplying in Long before dividing keeps large files from overflowing Int.
                val pos = dataPos + (idx.toLong() * dataSize / windows)
                val len = min(buf.size.toLong(), dataPos + dataSize - pos).toInt()
                // Windows too short for one 32-byte block are skipped.
                if (len < 32) continue
                val read = readAt(stream, pos, buf, len)
                var i = 0
                while (i + 32 <= read) {
                    var ones = 0
                    for (j in 0 until 32) ones += Integer.bitCount(buf[i + j].toInt() and 0xFF)
                    // e.g. 160 set bits of 256 give 0.625, so v = (0.625 − 0.5) × 2 = 0.25; all
                    // zeros or all ones give ±1.
                    val v = (ones / (32 * 8f) - 0.5f) * 2f // deviation from 50% density
                    sum += (v * v).toDouble()
                    n++
                    i += 32
                }
            }
            if (n > 0) levels[bin] = sqrt(sum / n).toFloat()
        }
        return levels
    }

    /**
     * Used for the cache key and to bound header walks; any failure, or no descriptor, gives 0,
     * and statSize can be -1 when the descriptor isn't a plain file.
     */
    private fun fileSizeOf(uri: String): Long = try {
        when {
            uri.startsWith("content://") ->
                reactContext.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { it.statSize } ?: 0L
            uri.startsWith("file://") -> File(ReplayGainHelper.filePath(uri)).length()
            else -> File(uri).length()
        }
    } catch (_: Exception) { 0L }

    /** Bins without data (negative) carry the last real level forward; bins before any data take the first real level. */
    private fun fillGaps(levels: FloatArray) {
        // e.g. [-1, 0.3, -1, 0.5] becomes [0.3, 0.3, 0.3, 0.5]; input with no real level becomes
        // all zeros.
        var last = levels.firstOrNull { it >= 0f } ?: 0f
        for (i in levels.indices) {
            val v = levels[i]
            if (v >= 0f) last = v else levels[i] = last
        }
    }

    /** Converts levels to dB with a 1e-6 floor, then maps them to [0,1] below the loudest bin over a range taken from the 20th-percentile spread (clamped to 3..45 dB, widened by 1/0.7). */
    private fun shape(raw: FloatArray): FloatArray {
        // Non-finite and tiny values are floored to 1e-6, i.e. -120 dB, so log10 never sees zero
        // or NaN.
        val db = FloatArray(raw.size) { val p = if (raw[it].isFinite() && raw[it] > 1e-6f) raw[it] else 1e-6f; (20.0 * log10(p.toDouble())).toFloat() }
        // Sorts a copy on each call; the index truncates, e.g. 100 bins at 0.2 gives index 19.
        fun percentile(p: Double): Float = db.sorted().let { it[((it.size - 1) * p).toInt()] }
        val ceiling = db.max()
        // A loudest bin under -70 dB returns all zeros, so silence draws flat instead of being
        // stretched to full height.
        if (ceiling < -70f) return FloatArray(raw.size) // measured content but simply silent
        // e.g. ceiling -6 dB and 20th percentile -30 dB give 24 dB, /0.7 ≈ 34.3 dB; top is about
        // -40.3 dB, so that percentile maps to 0.3 and the ceiling to 1.
        val dynRange = (ceiling - percentile(0.2)).coerceIn(3f, 45f) / 0.7f
        val top = ceiling - dynRange
        return FloatArray(raw.size) { ((db[it] - top) / dynRange).coerceIn(0f, 1f) }
    }

    /**
     * Returns null instead of throwing; callers close the stream with use, and for content uris
     * closing the wrapper also closes the descriptor.
     */
    private fun openRandom(uri: String): FileInputStream? = try {
        when {
            uri.startsWith("content://") -> reactContext.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
                ?.let { ParcelFileDescriptor.AutoCloseInputStream(it) }
            uri.startsWith("file://") -> FileInputStream(ReplayGainHelper.filePath(uri))
            else -> FileInputStream(uri)
        }
    } catch (_: Exception) { null }

    /**
     * Seeks the channel first, so reads are absolute and may go backward; it loops because read
     * can return fewer bytes. Returns the count read, short at end of file, or -1 if seeking or
     * reading throws.
     */
    private fun readAt(stream: FileInputStream, pos: Long, buf: ByteArray, len: Int): Int = try {
        stream.channel.position(pos)
        var done = 0
        while (done < len) {
            val n = stream.read(buf, done, len - done)
            if (n <= 0) break
            done += n
        }
        done
    } catch (_: Exception) { -1 }

    /**
     * peaks holds the levels as doubles; cached tells whether they came from disk.
     */
    private fun result(levels: FloatArray, cached: Boolean): WritableMap = Arguments.createMap().apply {
        val list = Arguments.createArray()
        for (v in levels) list.pushDouble(v.toDouble())
        putArray("peaks", list)
        putBoolean("cached", cached)
    }

    /**
     * Lowercase hex, two digits per byte of the 20-byte digest.
     */
    private fun sha1(s: String): String =
        java.security.MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
