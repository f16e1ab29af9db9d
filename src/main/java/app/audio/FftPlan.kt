package app.audio

/**
 * SpectrogramAnalyzer's FFT plan, filled in by the analyzer: [size] is the FFT size, [cosTable]
 * and [sinTable] the cos and -sin twiddles, [bitReversed] the bit-reversed indices.
 */
class FftPlan {
    var size = 0
    var cosTable = FloatArray(0)
    var sinTable = FloatArray(0)
    var bitReversed = IntArray(0)
}
