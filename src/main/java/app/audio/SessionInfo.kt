package app.audio

/** A file, by its [uri], that DecodeProbeCoroutine tries on a decoder. */
class SessionInfo(val uri: String)
