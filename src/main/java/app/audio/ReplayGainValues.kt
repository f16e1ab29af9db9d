package app.audio

/** ReplayGain values read from a track's tags, in dB and linear peak; NaN where a tag is absent. */
data class ReplayGainValues(val trackGain: Double, val trackPeak: Double, val albumGain: Double, val albumPeak: Double)
