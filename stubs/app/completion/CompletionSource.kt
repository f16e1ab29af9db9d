package app.completion

/** Stand-in for the bolts-like task completion source that TaskRunnable kind 18 completes. */
interface CompletionSource {
    fun complete(result: Any?)

    fun fail(error: Exception)

    fun cancel()
}
