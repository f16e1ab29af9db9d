package app.audio

import android.content.Context
import android.media.AudioFormat
import kotlin.math.PI
import kotlin.math.sin

/** The driver test: two seconds of a quiet 1 kHz tone played through PrideNex's own USB driver. */
object UsbDacTester {
    @Volatile
    var stopRequested = false

    @Volatile
    var testThread: Thread? = null

    fun log(message: String) = AudioReport.log("UsbDriver", message)

    /** Plays the tone at 48000 Hz, else at 44100 Hz, then lets the DAC go. */
    fun testUsbDac(context: Context): TestResult {
        val rate = UsbOutput.supportedRate(context, 48000).takeIf { it > 0 } ?: UsbOutput.supportedRate(context, 44100)
        val format = if (rate > 0) UsbOutput.pcmFormat(context, rate, 2) else null
        if (format == null) return TestResult(UsbOutput.lastStatus ?: "the DAC takes neither 48000 nor 44100 Hz", 0, 0, false)
        val total = rate * 2
        val output = UsbOutput.openOutput(context, format, 2, AudioFormat.ENCODING_PCM_FLOAT, "test")
            ?: return TestResult(UsbOutput.lastStatus ?: "the driver would not open a stream", 0, total, false)
        var played = 0
        var error: String? = null
        try {
            output.start()
            val chunk = FloatArray(2048)
            while (played < total && !stopRequested) {
                val frames = minOf(1024, total - played)
                for (i in 0 until frames) {
                    val v = (0.1 * sin(2 * PI * 1000.0 * (played + i) / rate)).toFloat()
                    chunk[2 * i] = v
                    chunk[2 * i + 1] = v
                }
                val wrote = output.writeFloats(chunk, 0, frames) { stopRequested }
                if (wrote < 0) {
                    error = output.player.failure ?: "the stream failed"
                    break
                }
                played += wrote
            }
        } finally {
            // The tone's last frames are still queued: the DAC plays them before the stream stops.
            UsbOutput.drain(output) { stopRequested }
            output.stop()
            UsbOutput.stopNow("the driver test ended")
        }
        log("test: $played of $total frames at $rate Hz" + (error?.let { ": $it" } ?: ""))
        return TestResult(error, played, total, error == null && played >= total)
    }
}
