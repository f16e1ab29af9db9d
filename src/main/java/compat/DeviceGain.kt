package compat

import android.media.AudioManager

object DeviceGain {
    /** The music stream's gain in dB at [index] on an output of [deviceType] (API 28). */
    fun volumeDb(manager: AudioManager, index: Int, deviceType: Int): Double =
        manager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, index, deviceType).toDouble()
}
