package com.pridenex;

import app.activity.DiagLog;

/**
 * JNI bridge to libtunewellwma.so, a software WMA decoder.
 *
 * Decoders are addressed by the opaque handle returned from one of the
 * init methods and freed with {@link #nativeRelease}.
 */
public final class WmaSoftDecoder {
    private static final String TAG = "WmaSoftDecoder";
    public static final WmaSoftDecoder INSTANCE = new WmaSoftDecoder();
    /**
     * This field is not final and defaults to false. It becomes true only after loadLibrary
     * returns.
     */
    public static boolean available;

    static {
        try {
            System.loadLibrary("tunewellwma");
            available = true;
        } catch (Throwable t) {
            DiagLog.log("libtunewellwma unavailable: ", t.getMessage(), TAG);
        }
    }

    private WmaSoftDecoder() {}

    /**
     * This reports only that the library loaded, since there is no native self-check. Native calls
     * throw UnsatisfiedLinkError when it is false.
     */
    public final boolean getAvailable() {
        return available;
    }

    /** Returns the number of output channels. */
    public static native int nativeChannels(long handle);

    public static native int nativeDecode(
            long handle,
            byte[] input,
            int inputLen,
            float[] outF32);

    public static native int nativeDecodeRaw(
            long handle,
            byte[] input,
            int inputLen,
            byte[] outBytes);

    /** Flush the decoder. */
    public static native void nativeFlush(long handle);

    /** Create a new decoder. */
    public static native long nativeInit(
            int formatTag,
            int sampleRate,
            int channels,
            int blockAlign,
            int bitRate,
            byte[] codecData);

    /**
     * The handle returned here, like one from nativeInit, is freed with nativeRelease.
     */
    public static native long nativeInitDst(
            int outputRate,
            int outputChannels);

    public static native long nativeInitDstRaw(
            int outputRate,
            int outputChannels);

    /** Release the decoder. */
    public static native void nativeRelease(long handle);

    public static native int nativeSampleRate(long handle);
}
