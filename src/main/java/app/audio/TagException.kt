/*
 * Exception with a reason message; the second constructor discards its kind.
 */
package app.audio

class TagException : Exception {
  constructor(reason: String) : super(reason)
  constructor(reason: String?, kind: Int) : super(reason)
}
