package app.audio

import com.pridenex.AAudioNative

/** Output sink writing interleaved PCM into a native AAudio stream. */
class AAudioSink(/** The native stream, 0 once released. Read under [stateLock] or [writeLock];
                 * [close] clears it under both, so the close is sequenced after any in-flight
                 * [writeBytes] and the JNI call never meets a freed native stream. */
                                       private var handle: Long,
                                       val sampleRate: Int,
                                       override val channels: Int,
                                       private val encoding: Int,
                                       val framesPerBuffer: Int) : StreamOutput {
    /**
     * Read without a lock in the write loops, so a close is seen between chunks.
     */
    @Volatile
    private var closed = false

    /** Serializes native writes against [close], so the stream is never freed mid-call. */
    private val writeLock = Any()

    /** Guards every read and mutation of [handle] outside the writes. */
    private val stateLock = Any()

    val deviceId: Int
        get() = synchronized(stateLock) { if (handle == 0L) null else AAudioNative.nativeDeviceId(handle) } ?: 0

    // AAudio formats: 1 is 16-bit PCM, 3 is packed 24-bit PCM, the others take 4 bytes a sample
    private val frameSize: Int = channels * when (encoding) {
        // Example frame size: stereo packed 24-bit is 2 × 3 = 6 bytes.
        1 -> 2
        3 -> 3
        else -> 4
    }

    /** Frames the stream has read, 0 once released. */
    override val playbackPositionFrames: Long
        get() = synchronized(stateLock) { if (handle == 0L) null else AAudioNative.nativeFramesRead(handle) } ?: 0

    override val frameBytes: Int
        get() = frameSize

    /** Frames written to the stream, 0 once released. */
    override val writtenFrames: Long
        get() = synchronized(stateLock) { if (handle == 0L) null else AAudioNative.nativeFramesWritten(handle) } ?: 0

    override fun close() {
        // Stop the stream first so a blocked write returns and writeLock can be taken.
        closed = true

        synchronized(stateLock) {
            // Taken under stateLock alone so it can run while a write still holds writeLock.
            if (handle != 0L) AAudioNative.nativeRequest(handle, 3)
        }
        // Lock order is writeLock, then stateLock. The write loops take only writeLock, so the two
        // cannot deadlock.
        synchronized(writeLock) {
            synchronized(stateLock) {
                // handle is zeroed, so a second close does nothing.
                if (handle != 0L) AAudioNative.nativeClose(handle)
                handle = 0L
            }
        }
    }

    /** Writes interleaved frames until [count] are written, the sink is closed or [giveUp] returns
     * true. Returns the frames written, or the negative AAudio status when the stream fails before
     * any frame was written. */
    override fun writeBytes(data: ByteArray, offset: Int, count: Int, giveUp: () -> Boolean): Int {
        var written = 0
        while (written < count) {
            if (closed || giveUp()) return written
            val n = synchronized(writeLock) {
                val h = handle
                // This return leaves writeBytes itself and releases writeLock on the way out.
                if (h == 0L || closed) return written // released mid-write
                // Byte offset of the next frame: stereo 16-bit with 100 frames written starts at
                // offset + 400.
                AAudioNative.nativeWriteBytes(h, data, offset + written * frameSize, count - written, frameSize, 100_000_000L)
            }
            // Partial progress wins over an error; the status is returned only when nothing was
            // written.
            if (n < 0) return if (written > 0) written else n
            written += n
        }
        return written
    }

    /** Same contract as [writeBytes] for float PCM. */
    override fun writeFloats(data: FloatArray, offset: Int, count: Int, giveUp: () -> Boolean): Int {
        var written = 0
        while (written < count) {
            if (closed || giveUp()) return written
            val n = synchronized(writeLock) {
                val h = handle
                if (h == 0L || closed) return written
                // Float offset counts samples, so 100 stereo frames written starts at offset +
                // 200.
                AAudioNative.nativeWriteFloat(h, data, offset + written * channels, count - written, channels, 100_000_000L)
            }
            if (n < 0) return if (written > 0) written else n
            written += n
        }
        return written
    }

    // Request codes for AAudioNative.nativeRequest: 0 start, 1 pause, 2 flush, 3 stop
    override fun start(): Int = request(0)

    override fun pause(): Int = request(1)

    override fun stop(): Int = request(3)

    override fun flush(): Int = request(2)

    private fun request(requestCode: Int): Int =
        synchronized(stateLock) {
            // Error status for a released or closing stream
            if (handle == 0L || closed) -892 else AAudioNative.nativeRequest(handle, requestCode)
        }
}
