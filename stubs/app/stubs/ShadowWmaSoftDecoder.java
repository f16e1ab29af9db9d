package app.stubs;

import com.pridenex.WmaSoftDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for libtunewellwma.so's WMA decoder, which is not in this tree (a Robolectric shadow of
 * WmaSoftDecoder). No WMA codec is rebuilt: it decodes only what an ASF file can carry without one,
 * 16-bit PCM (format tag 1), into floats, and refuses every other format (handle 0).
 */
@Implements(WmaSoftDecoder.class)
public class ShadowWmaSoftDecoder {
    private static final Map<Long, Integer> open = new HashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static synchronized long nativeInit(
            int formatTag, int sampleRate, int channels, int blockAlign, int bitRate, byte[] codecData) {
        if (formatTag != 1 || channels <= 0 || blockAlign != channels * 2) return 0;
        open.put(nextHandle, channels);
        return nextHandle++;
    }

    /** Returns the count of samples (all channels) written to outF32, or -1 for an unknown handle. */
    @Implementation
    protected static synchronized int nativeDecode(long handle, byte[] input, int inputLen, float[] outF32) {
        if (!open.containsKey(handle)) return -1;
        int n = Math.min(inputLen / 2, outF32.length);
        for (int i = 0; i < n; i++) {
            outF32[i] = (short) ((input[2 * i] & 0xFF) | (input[2 * i + 1] << 8)) / 32768f;
        }
        return n;
    }

    @Implementation
    protected static synchronized void nativeRelease(long handle) {
        open.remove(handle);
    }
}
