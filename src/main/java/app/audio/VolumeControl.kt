package app.audio

import java.util.Locale

/** A feature unit's volume range in 1/256 dB steps, as its GET_MIN/MAX/RES (or GET_RANGE) tell. */
class VolumeControl(val min: Short, val max: Short, val res: Int) {
    fun describe(): String = String.format(Locale.US, "%.2f to %.2f dB in steps of %.4f dB", min / 256.0, max / 256.0, res / 256.0)
}
