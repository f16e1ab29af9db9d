package io.github.anilbeesetti.nextlib.media3ext.ffdecoder

/**
 * Stand-in for h_2, the app's wrapper of nextlib's FFmpeg audio decoder (nextlib is not served and
 * its FFmpeg engine is native code): only the type and the release that DecodeFailureHandler calls.
 * This stand-in holds no decoder, so its release has nothing to free.
 */
class h_2 {
    /** Releases the decoder. */
    fun e() {}
}
