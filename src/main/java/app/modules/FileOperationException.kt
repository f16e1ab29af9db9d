/*
 * An IOException whose file-pair constructor builds its message from a source file, an optional
 * destination and an error text; the other constructors pass straight through to IOException.
 */
package app.modules

import java.io.File
import java.io.IOException

open class FileOperationException : IOException {
    constructor(from: File, to: File?, error: String) : super(buildMessage(from, to, error))
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)

    companion object {
        // For from "a.txt", to "b.txt" and error "exists" this gives "a.txt -> b.txt: exists";
        // with a null destination it gives "a.txt: exists".
        private fun buildMessage(from: File, to: File?, error: String): String {
            val sb = StringBuilder("$from")
            if (to != null) {
                sb.append(" -> $to")
            }
            sb.append(": $error")

            return sb.toString()
        }
    }
}
