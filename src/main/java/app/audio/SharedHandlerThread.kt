package app.audio

/**
 * SpectrogramAnalyzer's FFT plan, filled in by the analyzer: [refCount] is the FFT size, [lock]
 * and [items] the cos and -sin twiddles, [thread] the bit-reversed indices.
 */
class SharedHandlerThread {
    var refCount = 0
    var lock = FloatArray(0)
    var items = FloatArray(0)
    var thread = IntArray(0)
}
