package app.callback

/** How a test run ended: [error] when it could not run, else whether it [finished] (false: stopped). */
fun interface ResultCallback {
    fun invoke(error: String?, finished: Boolean)
}
