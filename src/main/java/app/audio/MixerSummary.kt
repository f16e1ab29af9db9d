package app.audio

/** A mixer format that Android offers for an output (API 34's AudioMixerAttributes). */
typealias MixerSummary = android.media.AudioMixerAttributes
