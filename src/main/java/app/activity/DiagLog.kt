package app.activity

import android.util.Log

/** Diagnostic log lines: [prefix] and [message] joined under [tag], or a plain message under a tag. */
object DiagLog {
    @JvmStatic
    fun log(prefix: String, message: String?, tag: String) {
        Log.i(tag, prefix + message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun warn(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }

    @JvmStatic
    fun error(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
