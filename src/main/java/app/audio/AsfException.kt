package app.audio

/** A file that the ASF header parse cannot use: not ASF, damaged, DRM protected or without audio. */
class AsfException(message: String) : Exception(message)
