/*
 * Holds one audio output format's sample rate, channel count, encoding, two flags and a text
 * summary. Equality and hashing cover all six fields, so two formats that differ only in summary
 * are unequal even though sameFormat counts them as the same.
 */
package app.audio

class AudioFormatInfo(
  val sampleRate: Int,
  val channels: Int,
  val encoding: Int,
  val bitPerfect: Boolean,
  val positional: Boolean,
  val summary: String,
) {
  // Compares every field except the summary.
  fun sameFormat(other: AudioFormatInfo): Boolean {
    return sampleRate == other.sampleRate && channels == other.channels && encoding == other.encoding && bitPerfect == other.bitPerfect && positional == other.positional
  }
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AudioFormatInfo) return false
    if (sampleRate != other.sampleRate) return false
    if (channels != other.channels) return false
    if (encoding != other.encoding) return false
    if (bitPerfect != other.bitPerfect) return false
    if (positional != other.positional) return false
    // Unlike sameFormat, the summary text must match too.
    if (summary != other.summary) return false
    return true
  }
  override fun hashCode(): Int {
    var r = sampleRate
    r = 31 * r + channels
    r = 31 * r + encoding
    // 1231 and 1237 are the values Java's Boolean.hashCode gives for true and false.
    r = 31 * r + if (bitPerfect) 1231 else 1237
    r = 31 * r + if (positional) 1231 else 1237
    r = 31 * r + summary.hashCode()
    return r
  }
  override fun toString(): String {
    return "Format(sampleRate=" + sampleRate + ", channels=" + channels + ", encoding=" + encoding + ", bitPerfect=" + bitPerfect + ", positional=" + positional + ", summary=" + summary + ")"
  }
}
