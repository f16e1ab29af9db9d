package app.audio

/** The EQ config that EqManager publishes; [version] counts the updates. */
data class EqConfig(val eqEnabled: Boolean, val preampDb: Double, val peaks: List<EqBand>, val version: Long) {
    /** The EQ is on and changes the signal: a preamp or a band gain that is not zero. */
    val hasGain: Boolean = eqEnabled && (preampDb != 0.0 || peaks.any { it.gainDb != 0.0 })
}
