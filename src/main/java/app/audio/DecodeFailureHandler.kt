/*
 * Acts as the CoroutineExceptionHandler of a decode coroutine: when that coroutine throws, it logs
 * to Logcat and AudioReport and releases the decoder and the source it reads from. Only if the
 * failure belongs to the playback generation still current in the module does it also clear
 * isPlaying, stop progress reporting, release the wake lock and send an "error" state event. Each
 * public constructor fixes an integer kind for one decoder and source pairing, and handleException
 * branches on that kind to cast the untyped fields back.
 */
package app.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.util.Log
import com.pridenex.NativeAudioDecoderModule
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegDecoder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Handles a crashed decode coroutine: logs the failure, releases the decoder and its source, and, if the
 * playback is still the current one, stops it and reports an error state.
 */
internal class DecodeFailureHandler private constructor(
    private val kind: Int,
    private val decoder: Any,
    private val extractor: Any,
    private val generation: Long,
    private val module: NativeAudioDecoderModule,
    private val trackId: String,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * The tag picks the cleanup in handleException: 1 here, 0 for FfmpegDecoder, and 2 for MediaCodec with
     * AsfDemuxer. The fields are held as Any so one class covers all three.
     */
    constructor(
        codec: MediaCodec,
        extractor: MediaExtractor,
        generation: Long,
        module: NativeAudioDecoderModule,
        trackId: String,
    ) :
        this(1, codec, extractor, generation, module, trackId)

    /**
     * Kind 0 is an FfmpegDecoder reading from a MediaExtractor.
     */
    constructor(
        decoder: FfmpegDecoder,
        extractor: MediaExtractor,
        generation: Long,
        module: NativeAudioDecoderModule,
        trackId: String,
    ) :
        this(0, decoder, extractor, generation, module, trackId)

    /**
     * Kind 2 keeps the AsfDemuxer in the extractor field.
     */
    constructor(
        codec: MediaCodec,
        demuxer: AsfDemuxer,
        generation: Long,
        module: NativeAudioDecoderModule,
        trackId: String,
    ) : this(2, codec, demuxer, generation, module, trackId)

    /**
     * The context is unused. The resources are released before the generation check, so they are
     * freed even after a newer playback has taken over. The module's shared state is changed only
     * when the generation still matches, so a newer playback is not stopped.
     */
    override fun handleException(context: CoroutineContext, e: Throwable) {
        when (kind) {
            0 -> {
                Log.e("NativeAudioDecoder", "FFmpeg decode crashed: ${e.message}", e)
                AudioReport.log("NativeAudioDecoder", "FFmpeg: decode failed: ${e.javaClass.simpleName}: ${e.message}")
                // runCatching catches any Throwable, so a failing decoder release cannot skip the
                // extractor release or the state update.
                runCatching { (decoder as FfmpegDecoder).release() }
                runCatching { (extractor as MediaExtractor).release() }
                // Example: a handler built with generation 5 after a new track raised
                // playbackGeneration to 6 only releases its resources.
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", trackId, e.message)
                }
            }
            // Unlike the other kinds, this branch sends the error event without e.message.
            1 -> {
                Log.e("NativeAudioDecoder", "Platform decode crashed: ${e.message}", e)
                AudioReport.log("NativeAudioDecoder", "platform: decode failed: ${e.javaClass.simpleName}: ${e.message}")
                // stop and release each have a try, and any Exception from either is swallowed.
                try {
                    (decoder as MediaCodec).stop()
                } catch (ignored: Exception) {
                }
                // Release is tried even when stop threw, so the codec is freed whatever state it
                // crashed in.
                try {
                    (decoder as MediaCodec).release()
                } catch (ignored: Exception) {
                }
                try {
                    (extractor as MediaExtractor).release()
                } catch (ignored: Exception) {
                }
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", trackId)
                }
            }
            else -> {
                // The constructors set no kind other than 0, 1 or 2, so this branch is kind 2.
                Log.e("NativeAudioDecoder", "WMA decode crashed: ${e.message}", e)
                AudioReport.log("NativeAudioDecoder", "WMA platform: decode failed: ${e.javaClass.simpleName}: ${e.message}")
                try {
                    (decoder as MediaCodec).stop()
                } catch (ignored: Exception) {
                }
                try {
                    (decoder as MediaCodec).release()
                } catch (ignored: Exception) {
                }
                (extractor as AsfDemuxer).close()
                if (generation == module.playbackGeneration.get()) {
                    module.isPlaying = false
                    module.stopProgressReporting()
                    module.releaseWakeLock()
                    module.sendStateEvent("error", trackId, e.message)
                }
            }
        }
    }
}
