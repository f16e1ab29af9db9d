package app.format

import app.audio.AltSetting

/**
 * What the USB driver sends: the alternate setting, the rate, the mode (0 PCM, 1 DoP, 2 native DSD)
 * and the byte order of DSD samples (2 reverses each sample's bytes).
 */
class AudioFormat(val alt: AltSetting, val rate: Int, val mode: Int, val order: Int) {
    /** True when [other] runs on the same stream: same alternate setting, rate and mode. */
    fun sameStream(other: AudioFormat?): Boolean =
        other != null && other.alt == alt && other.rate == rate && other.mode == mode

    fun describe(): String =
        "${when (mode) { 0 -> "PCM"; 1 -> "DoP"; else -> "native DSD" }} $rate Hz, ${alt.channels} ch in " +
            "${alt.subslotSize}-byte slots (${alt.bitResolution} bit)"
}
