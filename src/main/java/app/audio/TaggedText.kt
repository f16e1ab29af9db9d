/*
 * Holds an optional name, a kind and a value; kind 1 prints as name(value), other kinds use
 * Object's default text.
 */
package app.audio

class TaggedText(val name: String?, val kind: Int, val value: String?) {
  override fun toString(): String {
    return when(kind) {
      1 -> StringBuilder().also {
        it.append(name)
        it.append("(")
        it.append(value)
        it.append(")")
      }.toString()
      else -> super.toString()
    }
  }
}
