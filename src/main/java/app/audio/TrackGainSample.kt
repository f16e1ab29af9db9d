package app.audio

/** A cached ReplayGain lookup: the values found (null for none) and when they were read. */
class TrackGainSample(val gains: ReplayGainValues?, val timestamp: Long)
