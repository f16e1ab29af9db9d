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
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("tunewellwma");
            loaded = true;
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
        return loaded;
    }

    /** Returns the number of output channels. */
    public final native int nativeChannels(long handle);

    public final native int nativeDecode(
            long handle,
            byte[] input,
            int inputLen,
            float[] outF32);

    public final native int nativeDecodeRaw(
            long handle,
            byte[] input,
            int inputLen,
            byte[] outBytes);

    /** Flush the decoder. */
    public final native void nativeFlush(long handle);

    /** Create a new decoder. */
    public final native long nativeInit(
            int samplesPerBlock,
            int seekableFlags,
            int averageBytesPerSec,
            int channels,
            int formatTag,
            byte[] wmv9Data);

    /**
     * The handle returned here, like one from nativeInit, is freed with nativeRelease.
     */
    public final native long nativeInitDst(
            int outputRate,
            int outputChannels);

    public final native long nativeInitDstRaw(
            int outputRate,
            int outputChannels);

    /** Release the decoder. */
    public final native void nativeRelease(long handle);

    public final native int nativeSampleRate(long handle);
}
