/*
 * Pauses playback when Android broadcasts that audio output is becoming noisy, unless output goes
 * through the USB driver path. It acts only when a uri is current and the module is playing and
 * not paused. It then pauses both outputs under trackLock, releases the wake lock and reports
 * "paused", adding a DoP detail when a DoP session is active.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.pridenex.NativeAudioDecoderModule

/** Reageert wanneer uitvoer “noisy” wordt (stekkerkop er uit, audio omgeleid). */
class NoisyAudioReceiver(val module: NativeAudioDecoderModule) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY &&
            !module.usbDriverOutput) {
            val uri = module.currentUri ?: return
            if (!(module.isPlaying && !module.isPaused)) return

            synchronized(module.trackLock) {
                module.isPaused = true
                module.audioTrack?.pause()
                module.streamOutput?.pause()
            }
            module.releaseWakeLock()

            AudioReport.log("NativeAudioDecoder", "output becoming noisy (headphones or DAC unplugged): paused")
            val details = if (module.dopSession) "dop-output-lost" else null
            module.sendStateEvent("paused", uri, details)
        }
    }
}
