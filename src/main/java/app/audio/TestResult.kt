package app.audio

/** The outcome of the driver test: why it failed (null when it did not), frames played of the total, and whether it ran to the end. */
class TestResult(val error: String?, val played: Int, val total: Int, val completed: Boolean)
