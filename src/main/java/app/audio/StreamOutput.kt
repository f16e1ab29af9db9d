package app.audio

/**
 * An output that takes decoded PCM: the USB driver's (PcmOutput) or AAudio's. The write calls
 * return the frames taken, or -1 when none could be; the transport calls return 0 or an error.
 */
interface StreamOutput {
    val channels: Int
    /** Bytes of one source frame that writeBytes takes. */
    val frameBytes: Int
    /** Frames written so far. */
    val writtenFrames: Long
    /** Frames that have reached the device. */
    val playbackPositionFrames: Long
    fun close()
    fun writeFloats(data: FloatArray, offset: Int, frames: Int, cancel: () -> Boolean): Int
    fun writeBytes(data: ByteArray, offset: Int, frames: Int, cancel: () -> Boolean): Int
    fun start(): Int
    fun pause(): Int
    fun stop(): Int
    fun flush(): Int
}
