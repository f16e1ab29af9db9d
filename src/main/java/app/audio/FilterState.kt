package app.audio

/**
 * A 16-slot sample buffer. The index and count track the write position and how many slots are
 * filled.
 */
class FilterState(val taps: Array<FloatArray>) {
  val buffer: FloatArray = FloatArray(16)
  var index: Int = 0
  var count: Int = 0
  var value: Float = 0.0f
}
