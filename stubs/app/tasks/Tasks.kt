package app.tasks

import app.completion.CompletionSource

/*
 * Stand-ins for the bolts-like pending result and the continuation that TaskRunnable kind 18
 * registers on it, which hands the finished result on to a completion source.
 */

interface PendingResult {
    val lock: Any
    val continuations: MutableList<ResultForwarder>
    val result: Any?
    val error: Exception?

    fun isCompleted(): Boolean

    fun isCancelled(): Boolean
}

class ResultForwarder(val source: CompletionSource, val kind: Int) {
    fun onComplete(pending: PendingResult) {
        val error = pending.error
        when {
            pending.isCancelled() -> source.cancel()
            error != null -> source.fail(error)
            else -> source.complete(pending.result)
        }
    }
}
