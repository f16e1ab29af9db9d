package app.stubs;

import com.pridenex.WmaSoftDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for libtunewellwma.so's WMA decoder, which is not in this tree (a Robolectric shadow of
 * WmaSoftDecoder). No WMA codec is rebuilt: it decodes only what an ASF file can carry without one,
 * 16-bit PCM (format tag 1), into floats, and refuses every other format (handle 0). Nor is a DST
 * decoder rebuilt: its DST decoders (nativeInitDst: to PCM, nativeInitDstRaw: to DSD) pass the
 * frames that DST stores uncompressed (a first byte whose top bit, "DST coded", is clear and whose
 * low six bits are zero, then the DSD bytes of each channel in turn) and refuse coded ones (-1).
 * To PCM each DSD byte becomes one sample, its eight bits (+1 or -1) averaged.
 */
@Implements(WmaSoftDecoder.class)
public class ShadowWmaSoftDecoder {
    private static final Map<Long, Integer> open = new HashMap<>();
    /** DST decoders: whether each gives DSD (raw) or PCM. */
    private static final Map<Long, Boolean> raw = new HashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static synchronized long nativeInit(
            int formatTag, int sampleRate, int channels, int blockAlign, int bitRate, byte[] codecData) {
        if (formatTag != 1 || channels <= 0 || blockAlign != channels * 2) return 0;
        open.put(nextHandle, channels);
        return nextHandle++;
    }

    @Implementation
    protected static synchronized long nativeInitDst(int outputRate, int outputChannels) {
        return initDst(outputChannels, false);
    }

    @Implementation
    protected static synchronized long nativeInitDstRaw(int outputRate, int outputChannels) {
        return initDst(outputChannels, true);
    }

    private static long initDst(int channels, boolean dsd) {
        if (channels <= 0) return 0;
        raw.put(nextHandle, dsd);
        return nextHandle++;
    }

    /** The DSD bytes of an uncompressed DST frame (from offset 1), or -1 for a coded frame. */
    private static int stored(byte[] input, int inputLen) {
        return inputLen < 1 || (input[0] & 0xBF) != 0 ? -1 : inputLen - 1;
    }

    /** A DST decoder to DSD: the frame's bytes, or -1 (a coded frame, an unknown handle). */
    @Implementation
    protected static synchronized int nativeDecodeRaw(long handle, byte[] input, int inputLen, byte[] outBytes) {
        if (!Boolean.TRUE.equals(raw.get(handle))) return -1;
        int n = Math.min(stored(input, inputLen), outBytes.length);
        if (n > 0) System.arraycopy(input, 1, outBytes, 0, n);
        return n;
    }

    @Implementation
    protected static synchronized void nativeFlush(long handle) {
    }

    /** Returns the count of samples (all channels) written to outF32, or -1 for an unknown handle. */
    @Implementation
    protected static synchronized int nativeDecode(long handle, byte[] input, int inputLen, float[] outF32) {
        if (Boolean.FALSE.equals(raw.get(handle))) {
            int n = Math.min(stored(input, inputLen), outF32.length);
            for (int i = 0; i < n; i++) outF32[i] = (Integer.bitCount(input[1 + i] & 0xFF) - 4) / 4f;
            return n;
        }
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
        raw.remove(handle);
    }
}
