package com.pridenex

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Test helpers: a React context over the Robolectric application, and promises that can be awaited. */
object Rn {
    fun context() = BridgeReactContext(RuntimeEnvironment.getApplication())

    class Answer {
        private val latch = CountDownLatch(1)
        var value: Any? = null
        var rejectCode: String? = null
        val promise = PromiseImpl(
            { args -> value = args.getOrNull(0); latch.countDown() },
            { args -> rejectCode = (args[0] as ReadableMap).getString("code"); latch.countDown() })

        /** Waits for the answer, running the main looper meanwhile; returns the resolved value. */
        fun await(): Any? {
            val end = System.currentTimeMillis() + 10_000
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.currentTimeMillis() < end) { "promise never answered" }
            }
            return value
        }
    }

    fun call(block: (PromiseImpl) -> Unit): Answer = Answer().also { block(it.promise) }
}
