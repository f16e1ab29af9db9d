package com.pridenex;

import app.activity.DiagLog;

/**
 * JNI bridge to libtunewellaaudio.so, the AAudio output stream engine.
 * Streams are addressed by the opaque handle returned from {@link #nativeOpen}.
 */
public final class AAudioNative {
    private static final String TAG = "AAudioNative";
    public static final AAudioNative INSTANCE = new AAudioNative();
    /**
     * Computed once during class initialization. It is false if the library failed to load or
     * reported itself unusable.
     */
    private static final boolean available;

    static {
        boolean nativeAvailable;
        try {
            System.loadLibrary("tunewellaaudio");
            // INSTANCE is already built because field initializers run first. The query must
            // follow loadLibrary, since a native call before binding throws UnsatisfiedLinkError.
            nativeAvailable = INSTANCE.nativeAvailable();
        } catch (Throwable e) {
            DiagLog.log("libtunewellaaudio unavailable: ", e.getMessage(), TAG);
            nativeAvailable = false;
        }
        available = nativeAvailable;
    }

    private AAudioNative() {}

    /** True when the library loaded and reports itself usable. */
    public final boolean getAvailable() {
        return available;
    }

    /**
     * If the library failed to load, calling this or any native method below throws
     * UnsatisfiedLinkError.
     */
    public final native boolean nativeAvailable();

    /** Closes the stream behind the handle. */
    public final native void nativeClose(long handle);

    /** Device id the stream is bound to. */
    public final native int nativeDeviceId(long handle);

    public final native long nativeFramesRead(long handle);

    public final native long nativeFramesWritten(long handle);

    public final native boolean nativeHardware(long handle, int[] hw);

    /** Opens an output stream and returns its native handle. */
    public final native long nativeOpen(
            int dacAddress,
            int sampleRate,
            int channels,
            int bytesPerDsdFrame,
            int dsdChannelsPerCarrier,
            int procCallbackNs,
            int[] prevPtrToMain);

    public final native int nativeRequest(long handle, int what);

    /** Readable text for a native result code. */
    public final native String nativeResultText(int code);

    public final native int nativeState(long handle);

    public final native int nativeWriteBytes(
            long handle,
            byte[] buf,
            int offset,
            int numBytes,
            int numLogicalChannels,
            long timeoutMs);

    public final native int nativeWriteFloat(
            long handle,
            float[] buf,
            int offset,
            int numSamples,
            int numLogicalChannels,
            long timeoutMs);

    public final native int nativeXRunCount(long handle);
}
