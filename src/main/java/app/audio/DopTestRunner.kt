/*
 * run() chooses a PCM encoding from sampleFormat and builds a DopGenerator for the DSD rate and
 * rate family. It opens a sink, then feeds rendered blocks until one of four things happens: the
 * generator returns nothing, a write fails or is short, or AudioSupport.dopTestStopRequested is
 * set. Playback starts after about a quarter second of fed frames, and after about a second the
 * route and hardware format are logged once. When the feed ends without error or stop, it waits
 * for the frames to drain, reads the counters and releases the sink. It then reports exactly one
 * outcome through the callback: a failure message, a stop (null, false) or a finish (null, true).
 */
package app.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import app.callback.ResultCallback
import java.util.Locale

// The DoP test: plays a DSD test tone packed as DoP through a PCM output, and logs the output's
// route and hardware format, to tell whether DoP can reach the DAC untouched.
class DopTestRunner(
    val context: Context,
    val sampleFormat: String,
    val dsdRate: Int,
    val pcmRate: Int,
    val callback: ResultCallback
) : Runnable {

    override fun run() {
        // Any string other than "pcm24" or "pcm32" selects float.
        val formatCode = when (sampleFormat) {
            "pcm24" -> AudioFormat.ENCODING_PCM_24BIT_PACKED
            "pcm32" -> AudioFormat.ENCODING_PCM_32BIT
            else -> AudioFormat.ENCODING_PCM_FLOAT
        }
        val label = when (formatCode) {
            AudioFormat.ENCODING_PCM_FLOAT -> "float"
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> "24-bit"
            else -> "32-bit"
        }
        // Non-float encodings are refused below API 31 before anything is opened, so the callback
        // gets only the failure.
        if (formatCode != AudioFormat.ENCODING_PCM_FLOAT && Build.VERSION.SDK_INT < 31) {
            AudioSupport.reportFailure("$label tracks need Android 12", callback)
            return
        }
        AudioReport.appContext = context.applicationContext
        // Only exactly 48000 picks the 48 kHz family; 96000, for example, falls to 44100.
        val family = if (pcmRate == 48000) 48000 else 44100
        // Any dsdRate other than 128 is treated as 64.
        val generator = DopGenerator(
            if (dsdRate == 128) 128 else 64, family, 0.6, 5.0, 0.4, 0.05
        )
        val outputRate = generator.outputRate
        // The DSD multiple is bitRate divided by family, so a bitRate of 2822400 with family 44100
        // gives "DSD64"; only the 48 kHz family adds the detail in parentheses.
        val dsdLabel = "DSD" + generator.bitRate / family +
            if (family == 48000) " (48 kHz family, ${generator.bitRate} Hz)" else ""
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The id is 0 when there is no AudioManager, no picked device, or pickOutputDevice throws;
        // it is only used for the hardware probe.
        val selectedId = audioManager?.let { manager ->
            runCatching { AudioReport.pickOutputDevice(manager)?.id ?: 0 }.getOrDefault(0)
        } ?: 0
        val sink: AudioSink
        try {
            // Above 192 kHz, where an AudioTrack stops, the output is an AAudio stream.
            sink = if (outputRate > 192000)
                AudioSupport.openAudioOutput(context, outputRate, formatCode)
            else
                AudioSupport.createAudioTrack(outputRate, formatCode)
        } catch (e: DopException) {
            AudioSupport.reportFailure(e.message ?: "no output", callback)
            return
        }
        val buffer = IntArray(4096)
        val startedAt = SystemClock.elapsedRealtime()
        var fedFrames = 0L
        var framesPlayed = 0L
        var started = false
        var logged = false
        var underruns = 0
        var writeError: String? = null
        var crashed = false

        try {
            // The loop runs until AudioSupport.dopTestStopRequested becomes true, which the end of the run
            // reports as a stop rather than a finish.
            while (!AudioSupport.dopTestStopRequested) {
                // A zero return means the generator is done, and it leads to the drain and a
                // normal finish.
                val wrote = generator.render(buffer, 4096)
                if (wrote == 0) break
                val sent = sink.write(buffer, wrote)
                // A negative write becomes writeError, which later takes priority over both stop
                // and finish.
                if (sent < 0) {
                    writeError = "write returned $sent"
                    break
                }
                fedFrames += sent
                // A block not written whole stops the feeding
                if (sent < wrote) break
                // Playback starts once about 0.25 s has been fed
                if (!started && fedFrames >= outputRate / 4) {
                    sink.start()
                    val summary = AudioReport.summary
                    AudioReport.log("DopTest",
                        "started: $dsdLabel ${generator.toneHz} Hz tone as DoP, " +
                            "$outputRate Hz stereo $label via ${sink.path()}" +
                            ", buffer ${sink.bufferBytes()} bytes" +
                            (if (summary.isEmpty()) "" else "; $summary")
                    )
                    started = true
                }
                // Skips the rest of the loop until playback has started, at least outputRate
                // frames have been fed and nothing has been logged yet.
                if (!started || logged || fedFrames < outputRate) continue
                // After about 1 s, the route and the hardware format are logged once
                AudioReport.log("DopTest", "routed to ${sink.routedDevice()}; ${AudioReport.summary}")
                logged = true
                // A failing probe is swallowed, and a null result simply leaves out the hardware
                // line.
                val hardware = runCatching { AudioSupport.probeAAudioHardware(selectedId) }.getOrNull()
                if (hardware != null) {
                    val hwLabel = when (hardware.format) {
                        1 -> "16-bit"
                        2 -> "float"
                        3 -> "24-bit"
                        4 -> "32-bit"
                        else -> "format ${hardware.format}"
                    }
                    val hwRate = hardware.sampleRate
                    // The rate is checked before the format, so a 16-bit output at the wrong rate
                    // is reported as resampling.
                    val why = when {
                        hwRate != outputRate ->
                            ": not $outputRate Hz, so Android resamples the test and DoP cannot survive"
                        hardware.format == 1 ->
                            ": 16 bits cannot carry DoP, which needs 24"
                        else -> ", as DoP needs"
                    }
                    AudioReport.log("DopTest",
                        "the output runs at $hwRate Hz ${hardware.channelCount} ch $hwLabel$why")
                }
            }
        } catch (e: Throwable) {
            // An exception keeps any earlier write error as the message; crashed skips the
            // underrun read and the drain.
            if (writeError == null) writeError = "${e.javaClass.simpleName}: ${e.message}"
            crashed = true
        }
        if (!crashed) {
            try { underruns = sink.underrunCount() } catch (ignored: Throwable) {}
            try {
                // Draining happens only after a natural end of the feed, without an error or a
                // stop request.
                if (writeError == null && !AudioSupport.dopTestStopRequested) {
                    // A feed shorter than the start threshold has not started playback yet, so it
                    // is started here for the written frames to play.
                    if (!started) sink.start()
                    // Waits for the written frames to play, at most 2 s longer than expected
                    val giveUpAt = SystemClock.elapsedRealtime() + 1000L * fedFrames / outputRate + 2000
                    while (!AudioSupport.dopTestStopRequested && SystemClock.elapsedRealtime() < giveUpAt
                        && sink.framesPlayed() < fedFrames)
                        Thread.sleep(20)
                }
            } catch (e: Throwable) {
                if (writeError == null) writeError = "${e.javaClass.simpleName}: ${e.message}"
            }
        }
        // This is read even after a crash, so a stop can report how much actually played.
        try { framesPlayed = sink.framesPlayed() } catch (ignored: Throwable) {}
        sink.release()

        val elapsed = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
        val xruns = "in ${"%.1f".format(Locale.US, elapsed)} s, $underruns underrun(s)"
        if (writeError != null) {
            AudioSupport.reportFailure(writeError, callback)
            return
        }
        // A stop reports the played duration, while a finish reports the fed duration.
        if (AudioSupport.dopTestStopRequested) {
            AudioReport.log("DopTest",
                "stopped after ${"%.1f".format(Locale.US, framesPlayed.toDouble() / outputRate)} s ($xruns)")
            callback.invoke(null, false)
        } else {
            AudioReport.log("DopTest",
                "finished (${"%.1f".format(Locale.US, fedFrames.toDouble() / outputRate)} s of DoP $xruns)")
            callback.invoke(null, true)
        }
    }
}
