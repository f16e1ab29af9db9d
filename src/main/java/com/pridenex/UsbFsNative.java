/*
 * Loads the native USB library once when the class is initialized, records in available whether
 * that load succeeded, and exposes static native calls keyed either by a file descriptor and
 * interface number or by a long handle.
 */
package com.pridenex;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * JNI bridge to libtunewellusb.so, a native USB transfer shim.
 */
public final class UsbFsNative {
    private static final String TAG = "UsbFsNative";
    public static final UsbFsNative INSTANCE = new UsbFsNative();
    /**
     * Assigned exactly once in the static block, and true only when the library loaded; no native
     * call is made to confirm it works.
     */
    public static final boolean available;

    static {
        boolean ok;
        try {
            System.loadLibrary("tunewellusb");
            ok = true;
        } catch (Throwable t) {
            Log.w(TAG, "libtunewellusb failed to load", t);
            ok = false;
        }
        available = ok;
    }

    private UsbFsNative() {}

    /** True when libtunewellusb is loadable. */
    public final boolean getAvailable() { return available; }


    public static native ByteBuffer nativeAllocate(
        long handle, int urbIndex, int endpoint, int packets, int bufferSize);

    public static native int nativeAttach(int fd, int interfaceNumber);

    public static native int nativeClose(long handle);

    public static native int nativeDetach(int fd, int interfaceNumber);

    public static native int nativeDiscard(long handle, int urbIndex);

    public static native long nativeOpen(int fd, int interfaceNumber);

    public static native int nativeReap(long handle, int timeoutMs, int[] result);

    public static native int nativeRelease(int fd, int interfaceNumber);

    public static native int nativeSpeed(int fd);

    public static native int nativeSubmit(long handle, int urbIndex, int packets, int[] packetLengths);
}
