package app.audio

/** Shared audio helpers that many parts of the app call. */
object AudioSupport {
    // EQ graph colours, ReplayGain and the output trim

    // USB DAC: devices, descriptors, sessions and quirks

    // Tags and DSD information
}
