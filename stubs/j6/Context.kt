package j6

/*
 * Stand-ins for Kotlin's coroutine context types as the merged code names them (runtime.MultiFunction2
 * kinds 12 and above): a context (d is minusKey, H is get), an element with its key, the empty
 * context, the continuation interceptor's key, and a context of an element and the rest.
 */

interface h_2 {
    fun d(key: Any): h_2

    fun H(key: Any): f?
}

interface f : h_2 {
    val key: Any

    override fun d(key: Any): h_2 = if (key == this.key) i_2.n else this

    override fun H(key: Any): f? = if (key == this.key) this else null
}

class i_2 private constructor() : h_2 {
    override fun d(key: Any): h_2 = this

    override fun H(key: Any): f? = null

    override fun toString() = "EmptyCoroutineContext"

    companion object {
        val n = i_2()
    }
}

object d_2 {
    val n: Any = this
}

class b_2(private val element: f, private val left: h_2) : h_2 {
    override fun d(key: Any): h_2 {
        if (element.H(key) != null) return left
        val rest = left.d(key)
        return if (rest === left) this else if (rest === i_2.n) element else b_2(element, rest)
    }

    override fun H(key: Any): f? = element.H(key) ?: left.H(key)
}
