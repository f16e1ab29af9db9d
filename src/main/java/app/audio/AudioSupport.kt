package app.audio

/** Shared audio helpers that many parts of the app call. */
object AudioSupport {
    // EQ graph colours, ReplayGain and the output trim
    /** The output trim in dB (0 or below) that FineVolume sets and the PCM processors apply. */
    @Volatile
    var outputTrimDb: Double = 0.0

    /** The last PCM format that the ExoPlayer path configured (bit depth 33 = float). */
    @Volatile
    var lastPcmRate: Int = 0
    @Volatile
    var lastPcmChannels: Int = 0
    @Volatile
    var lastPcmBitDepth: Int = 0

    /** Parses a colour string such as "#RRGGBB", "#AARRGGBB" or "red"; null or unparseable gives [fallback]. */
    fun parseColorOr(fallback: Int, color: String?): Int =
        if (color == null) fallback else try { android.graphics.Color.parseColor(color.trim()) } catch (e: IllegalArgumentException) { fallback }

    // USB DAC: devices, descriptors, sessions and quirks

    // Tags and DSD information
}
