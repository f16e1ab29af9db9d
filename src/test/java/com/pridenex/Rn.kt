package com.pridenex

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Test helpers: a React context over the Robolectric application, and promises that can be awaited. */
object Rn {
    fun context() = BridgeReactContext(RuntimeEnvironment.getApplication())

    /** Whether the playback's wake lock is still held once its loop has finished (it lets go just after its last event). */
    fun wakeLockHeld(): Boolean {
        val end = System.currentTimeMillis() + 2_000
        while (ShadowPowerManager.getLatestWakeLock()?.isHeld == true && System.currentTimeMillis() < end) Thread.sleep(10)
        return ShadowPowerManager.getLatestWakeLock()?.isHeld == true
    }

    /**
     * A promise that records its answer. (React Native's PromiseImpl builds a native map to reject,
     * which cannot load on a desktop JVM.)
     */
    class Answer : Promise {
        private val latch = CountDownLatch(1)
        var value: Any? = null
        var rejectCode: String? = null
        var rejectMessage: String? = null
        private var cause: Throwable? = null

        override fun resolve(value: Any?) { this.value = value; latch.countDown() }
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
            rejectCode = code ?: "EUNSPECIFIED"
            rejectMessage = message ?: throwable?.message
            cause = throwable
            latch.countDown()
        }
        override fun reject(code: String, message: String?) = reject(code, message, null, null)
        override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
        override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
        override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
        @Deprecated("React Native's own deprecation")
        override fun reject(message: String) = reject(null, message, null, null)

        /** Waits for the answer, running the main looper meanwhile; returns the resolved value. */
        fun await(): Any? {
            val end = System.currentTimeMillis() + 10_000
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.currentTimeMillis() < end) { "promise never answered" }
            }
            return value
        }

        /** Awaits a promise that must resolve. */
        fun ok(): Any? = await().also { if (rejectCode != null) throw AssertionError("rejected $rejectCode: $rejectMessage", cause) }
    }

    fun call(block: (Promise) -> Unit): Answer = Answer().also { block(it) }

    /** A React context whose event emitter records what the modules emit, as (event, payload). */
    class EventContext : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList())

        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                if (method.name == "emit") events.add(args[0] as String to args[1]); null
            } as T

        /** The decode engine's states emitted so far, in order. */
        fun states() = values("NativeAudioDecoderState", "state")

        /** Waits (10 s at most) until the decode engine has emitted [state]. */
        fun awaitState(state: String) {
            val end = System.currentTimeMillis() + 10_000
            while (state !in states()) {
                check(System.currentTimeMillis() < end) { "no $state event; got ${states()}" }
                Thread.sleep(10)
            }
        }

        /** The [key] of each [event] payload emitted so far, in order. */
        fun values(event: String, key: String): List<String> = synchronized(events) {
            events.filter { it.first == event }.map { (it.second as ReadableMap).getString(key)!! }
        }
    }
}
