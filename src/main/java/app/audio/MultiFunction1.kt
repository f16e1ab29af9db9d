/*
 * Acts as a one-argument function whose kind picks a sort key for an AltSetting (0 or 1), formats
 * a MapBuffer entry (2), or rethrows an Exception argument (any other kind).
 */
package app.audio

import com.facebook.react.common.mapbuffer.MapBuffer.Entry as BufferEntry

/**
 * kind selects the behaviour.
 */
class MultiFunction1(
  val kind: Int,
) : (Any?) -> Any? {
  override fun invoke(argument: Any?): Any? =
    when (kind) {
      0 -> {
        val alt = argument as AltSetting
        // Sort key that puts two-channel settings first.
        if (alt.channels == 2) 0 else 1
      }
      1 -> {
        // Negated so an ascending sort puts higher resolutions first: 24 gives -24, which sorts
        // before 16's -16.
        val alt = argument as AltSetting
        -alt.bitResolution
      }
      2 -> {
        // Formats an entry as key=value, quoting string values.
        val entry = argument as BufferEntry
        val builder = StringBuilder()
        builder.append(entry.key)
        builder.append('=')
        // The value type is picked by its enum ordinal, so these branches follow that enum's
        // declaration order.
        when (entry.type.ordinal) {
          0 -> builder.append(entry.booleanValue)
          1 -> builder.append(entry.intValue)
          2 -> builder.append(entry.doubleValue)
          3 -> {
            builder.append('"')
            builder.append(entry.stringValue)
            builder.append('"')
          }
          4 -> builder.append(entry.mapBufferValue.toString())
          5 -> builder.append(entry.longValue)
          else -> throw NoWhenBranchMatchedException()
        }
        // The StringBuilder itself is returned, not a String.
        builder
      }
      else -> {
        val it = argument as Exception
        throw it
      }
    }
}
