package app.audio

/** A file that DecodeProbeCoroutine tries on a decoder: [id] is its uri. */
class SessionInfo(val id: String)
