/*
 * Exception carrying only a message, which DopTestRunner reports when opening an output fails.
 */
package app.audio

class DopException(message: String) : Exception(message)
