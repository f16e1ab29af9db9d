package app.audio

/**
 * A 16-slot sample buffer for the 4x true-peak filter: [write] is the next slot, [spike] counts down
 * the samples while a loud one is among the filter's inputs, and [peak] is the largest output.
 */
class FilterState(val coeffs: Array<FloatArray>) {
  val buffer: FloatArray = FloatArray(16)
  var write: Int = 0
  var spike: Int = 0
  var peak: Float = 0.0f
}
