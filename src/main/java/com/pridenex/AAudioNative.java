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
    public static final boolean available;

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
    public static native boolean nativeAvailable();

    /** Closes the stream behind the handle. */
    public static native void nativeClose(long handle);

    /** Device id the stream is bound to. */
    public static native int nativeDeviceId(long handle);

    public static native long nativeFramesRead(long handle);

    public static native long nativeFramesWritten(long handle);

    public static native boolean nativeHardware(long handle, int[] hw);

    /** Opens an output stream and returns its native handle. */
    public static native long nativeOpen(
            int deviceId,
            int sampleRate,
            int channels,
            int format,
            int dsdChannelsPerCarrier,
            int procCallbackNs,
            int[] result);

    public static native int nativeRequest(long handle, int what);

    /** Readable text for a native result code. */
    public static native String nativeResultText(int code);

    public static native int nativeState(long handle);

    public static native int nativeWriteBytes(
            long handle,
            byte[] buf,
            int offset,
            int frames,
            int frameSize,
            long timeoutNs);

    public static native int nativeWriteFloat(
            long handle,
            float[] buf,
            int offset,
            int frames,
            int channels,
            long timeoutNs);

    public static native int nativeXRunCount(long handle);
}
