package com.pridenex

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import app.audio.AnalysisSupplier
import app.audio.AnalysisTask
import app.audio.AsfDemuxer
import app.audio.Layout
import app.audio.ReplayGainHelper
import app.audio.HeaderReader
import app.audio.SpectrogramAnalyzer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.sqrt

/**
 * Measures a track for the JS side. analyze(path, label, timeoutMs) decodes it on the module's
 * thread (WAV and AIFF read in-process, WMA through the ASF demuxer and the device's codec, every
 * other format through Android's extractor and codecs) into SpectrogramAnalyzer and resolves
 * {label, sampleRate, channels, seconds, peak, truePeak, clippedSamples, rms, loudness (LUFS, null
 * when every block is below the gate), spectrograms (PNG paths: the channel average, then each of
 * the first two channels), timedOut}. Past timeoutMs the decode stops and what was measured so far
 * is resolved, with timedOut true; a file that cannot be opened or decoded is rejected.
 */
class AudioAnalysisModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "AudioAnalysis"
        private const val WMA_MIME = "audio/x-ms-wma"

        /** Analyses [path] until [timeoutMs] has passed, answering [promise] once. */
        @JvmStatic
        fun runAnalysis(promise: Promise, module: AudioAnalysisModule, path: String, label: String, timeoutMs: Long) {
            val result = try {
                module.analyzeFile(path, label, System.currentTimeMillis() + timeoutMs)
            } catch (e: Exception) {
                Log.w(TAG, "cannot analyse $label: ${e.message}")
                promise.reject(TAG, e.message ?: e.javaClass.simpleName, e)
                return
            }
            promise.resolve(result)
        }

        /** The file at [input] (a path, file:// or content:// uri) for random access. */
        @JvmStatic
        fun openRandomStreamFor(module: AudioAnalysisModule, input: String): FileInputStream? =
            ReplayGainHelper.openInputStream(module.reactContext, input)

        /** The file at [input] as a plain stream, as a content provider may give one without a file. */
        @JvmStatic
        fun openStreamFor(module: AudioAnalysisModule, input: String): InputStream? =
            if (input.startsWith("content://")) module.reactContext.contentResolver.openInputStream(Uri.parse(input))
            else FileInputStream(ReplayGainHelper.filePath(input))

        /** BS.1770 integrated loudness of the analyzer's 100 ms blocks (400 ms gates, absolute and relative gating). */
        internal fun loudness(analyzer: SpectrogramAnalyzer): Double? {
            // 5.1 in Android's order: the LFE channel does not count and the surrounds weigh 1.41.
            val weights = DoubleArray(analyzer.channels) { if (analyzer.channels == 6) doubleArrayOf(1.0, 1.0, 1.0, 0.0, 1.41, 1.41)[it] else 1.0 }
            val gates = (0..analyzer.blocks.size - 4).map { SpectrogramAnalyzer.meanBandLevel(analyzer, weights, it, 4) }
                .filter { SpectrogramAnalyzer.toDecibels(it) > -70.0 }
            if (gates.isEmpty()) return null
            val relative = SpectrogramAnalyzer.toDecibels(gates.average()) - 10.0
            return SpectrogramAnalyzer.toDecibels(gates.filter { SpectrogramAnalyzer.toDecibels(it) > relative }.average())
        }
    }

    /** One analysis at a time, in call order. */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "pridenex-analysis").apply { isDaemon = true } }

    override fun getName() = "AudioAnalysisModule"

    /** Analyses the track at [path] (a path, file:// or content:// uri) for at most [timeoutMs] ms; [label] names it. */
    @ReactMethod
    fun analyze(path: String, label: String, timeoutMs: Double, promise: Promise) {
        worker.execute(AnalysisTask(promise, this, path, label, timeoutMs.toLong()))
    }

    private fun analyzeFile(path: String, label: String, deadline: Long): WritableMap {
        val (analyzer, timedOut) = when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "wav", "wave" -> readPcm(path, false, deadline)
            "aif", "aiff", "aifc" -> readPcm(path, true, deadline)
            "wma", "asf" -> decodeWma(path, deadline)
            else -> decodePlatform(path, deadline)
        }
        val folder = File(reactContext.cacheDir, "analysis").apply { mkdirs() }
        val name = label.filter(Char::isLetterOrDigit).ifEmpty { "track" }
        val spectrograms = Arguments.createArray()
        for (bank in analyzer.rows.indices) {
            val file = File(folder, "$name-$bank.png")
            analyzer.saveImage(file, bank)
            spectrograms.pushString(file.absolutePath)
        }
        val samples = maxOf(1L, analyzer.totalSamples * analyzer.channels)
        return Arguments.createMap().apply {
            putString("label", label)
            putInt("sampleRate", analyzer.sampleRate)
            putInt("channels", analyzer.channels)
            putDouble("seconds", analyzer.totalSamples.toDouble() / analyzer.sampleRate)
            putDouble("peak", analyzer.channelPeaks.max().toDouble())
            putDouble("truePeak", analyzer.channelFilters.maxOf { it.peak }.toDouble())
            putDouble("clippedSamples", analyzer.clipCounts.sum().toDouble())
            putDouble("rms", sqrt(analyzer.channelEnergy.sum() / samples))
            val lufs = loudness(analyzer)
            if (lufs == null) putNull("loudness") else putDouble("loudness", lufs)
            putArray("spectrograms", spectrograms)
            putBoolean("timedOut", timedOut)
        }
    }

    /** WAV or AIFF: the data chunk that the engine's header readers find, converted to floats here. */
    private fun readPcm(path: String, aiff: Boolean, deadline: Long): Pair<SpectrogramAnalyzer, Boolean> {
        val stream = AnalysisSupplier(this, path, 0).invoke() as FileInputStream? ?: throw FileNotFoundException(path)
        stream.use { s ->
            val size = s.channel.size()
            val info = (if (aiff) HeaderReader.readAiffInfo(s, size) else HeaderReader.readWavInfo(s, size))
                ?: throw IOException("no readable ${if (aiff) "AIFF" else "WAV"} header")
            val width = info.bitsPerSample / 8
            if (info.channels <= 0 || info.sampleRate <= 0 || width !in 1..4 ||
                info.audioFormat != 1 && !(info.audioFormat == 3 && width == 4)) throw IOException("unsupported samples")
            val analyzer = SpectrogramAnalyzer(info.sampleRate, info.channels,
                if (info.frames > 0) info.frames * 1_000_000 / info.sampleRate else 0L)
            val frameBytes = width * info.channels
            val bytes = ByteArray(frameBytes * 4096)
            val samples = FloatArray(info.channels * 4096)
            var left = if (info.dataSize >= 0) info.dataSize else Long.MAX_VALUE
            s.channel.position(info.dataOffset)
            while (left >= frameBytes) {
                if (System.currentTimeMillis() >= deadline) return analyzer to true
                val n = s.read(bytes, 0, minOf(left, bytes.size.toLong()).toInt() / frameBytes * frameBytes)
                if (n <= 0) break
                left -= n
                val frames = n / frameBytes
                toFloats(bytes, frames * info.channels, info, samples)
                analyzer.process(samples, frames)
            }
            return analyzer to false
        }
    }

    /** [count] samples of [info]'s encoding (8-bit WAV unsigned, 8-bit AIFF signed) to floats in [-1, 1). */
    private fun toFloats(bytes: ByteArray, count: Int, info: Layout, out: FloatArray) {
        val width = info.bitsPerSample / 8
        val be = info.bigEndian
        val pcm = ByteBuffer.wrap(bytes).order(if (be) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            val p = i * width
            out[i] = when {
                info.audioFormat == 3 -> pcm.getFloat(p)
                width == 1 -> (if (be) bytes[p].toInt() else (bytes[p].toInt() and 0xFF) - 128) / 128f
                width == 2 -> pcm.getShort(p) / 32768f
                width == 3 -> (if (be) (bytes[p].toInt() shl 16) or (bytes[p + 1].toInt() and 0xFF shl 8) or (bytes[p + 2].toInt() and 0xFF)
                    else (bytes[p + 2].toInt() shl 16) or (bytes[p + 1].toInt() and 0xFF shl 8) or (bytes[p].toInt() and 0xFF)) / 8388608f
                else -> pcm.getInt(p) / 2147483648f
            }
        }
    }

    /** WMA: the ASF file's audio payloads (AsfDemuxer) through the device's WMA codec, as the engine plays them. */
    private fun decodeWma(path: String, deadline: Long): Pair<SpectrogramAnalyzer, Boolean> {
        @Suppress("UNCHECKED_CAST")
        val asf = AsfDemuxer.parseAsf(AnalysisSupplier(this, path, 1) as () -> InputStream?, 0L)
        asf.use {
            val info = asf.info
            val format = MediaFormat.createAudioFormat(WMA_MIME, info.sampleRate, info.channels)
            format.setInteger(MediaFormat.KEY_BIT_RATE, info.avgBytesPerSec * 8)
            format.setLong(MediaFormat.KEY_DURATION, (info.durationSec * 1_000_000).toLong())
            NativeAudioDecoderModule.applyCodecConfig(info.codecData, format)
            return decodeWithCodec(format, deadline) { buffer ->
                asf.nextSample()?.let { sample -> buffer.put(sample.data); sample.data.size to sample.timeUs }
            }
        }
    }

    /** Everything else: the file's first audio track through Android's own extractor and codec. */
    private fun decodePlatform(path: String, deadline: Long): Pair<SpectrogramAnalyzer, Boolean> {
        val extractor = MediaExtractor()
        try {
            return decodeWithCodec(NativeAudioDecoderModule.selectAudioTrack(reactContext, extractor, path), deadline) { buffer ->
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) null else (size to extractor.sampleTime).also { extractor.advance() }
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Decodes the packets that [next] puts into the codec's input buffers (size and time; null at
     * the end) with the codec of [format], feeding its 16-bit or float output to the analyzer until
     * the output ends (false) or [deadline] passes (true).
     */
    private fun decodeWithCodec(format: MediaFormat, deadline: Long, next: (ByteBuffer) -> Pair<Int, Long>?): Pair<SpectrogramAnalyzer, Boolean> {
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val analyzer = SpectrogramAnalyzer(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels,
            if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            var inputDone = false
            var samples = FloatArray(0)
            while (System.currentTimeMillis() < deadline) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val packet = next(codec.getInputBuffer(index)!!)
                        inputDone = packet == null
                        codec.queueInputBuffer(index, 0, packet?.first ?: 0, packet?.second ?: 0L,
                            if (packet == null) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                val out = codec.dequeueOutputBuffer(info, 10_000)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && codec.outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    encoding = codec.outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                }
                if (out < 0) continue
                val buffer = codec.getOutputBuffer(out)!!.order(ByteOrder.nativeOrder())
                buffer.position(info.offset).limit(info.offset + info.size)
                val float = encoding == AudioFormat.ENCODING_PCM_FLOAT
                val count = info.size / (if (float) 4 else 2) / channels * channels
                if (samples.size < count) samples = FloatArray(count)
                if (float) buffer.asFloatBuffer().get(samples, 0, count)
                else buffer.asShortBuffer().let { pcm -> for (i in 0 until count) samples[i] = pcm.get(i) / 32768f }
                codec.releaseOutputBuffer(out, false)
                analyzer.process(samples, count / channels)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return analyzer to false
            }
            return analyzer to true
        } finally {
            codec.release()
        }
    }
}
