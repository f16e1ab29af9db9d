package app.stubs;

import com.pridenex.AAudioNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for libtunewellaaudio.so (AAudio output streams), which is not in this tree: a
 * Robolectric shadow of AAudioNative whose streams take the frames written to them, keep them
 * ([floats], [bytes]) and count them; a started stream has played all it was given. The callers
 * pass the device id, rate, channels and AAudio format (1 16-bit, 2 float, 3 packed 24-bit, 4
 * 32-bit) to nativeOpen, whose last array gets the result code and the buffer size in frames.
 */
@Implements(AAudioNative.class)
public class ShadowAAudioNative {
    /** The open streams by handle: rate, channels, format, frames written, started (1) or not. */
    public static final Map<Long, long[]> streams = new HashMap<>();
    /** Every float and byte written, in order. */
    public static final List<Float> floats = new ArrayList<>();
    public static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private static long nextHandle = 1;

    @Resetter
    public static synchronized void reset() {
        streams.clear();
        floats.clear();
        bytes.reset();
    }

    @Implementation
    protected static boolean nativeAvailable() {
        return true;
    }

    @Implementation
    protected static synchronized long nativeOpen(int deviceId, int sampleRate, int channels, int format, int unused1,
                                                  int unused2, int[] result) {
        if (sampleRate <= 0 || channels <= 0 || format < 1 || format > 4) {
            result[0] = -882; // AAUDIO_ERROR_INVALID_FORMAT
            return 0;
        }
        result[0] = 0;
        if (result.length > 1) result[1] = sampleRate / 50;
        streams.put(nextHandle, new long[] {sampleRate, channels, format, 0, 0});
        return nextHandle++;
    }

    @Implementation
    protected static synchronized int nativeWriteFloat(long handle, float[] buf, int offset, int frames, int channels, long timeoutNs) {
        long[] stream = streams.get(handle);
        if (stream == null) return -869; // AAUDIO_ERROR_CLOSED
        for (int i = 0; i < frames * channels; i++) floats.add(buf[offset + i]);
        stream[3] += frames;
        return frames;
    }

    @Implementation
    protected static synchronized int nativeWriteBytes(long handle, byte[] buf, int offset, int frames, int frameSize, long timeoutNs) {
        long[] stream = streams.get(handle);
        if (stream == null) return -869;
        bytes.write(buf, offset, frames * frameSize);
        stream[3] += frames;
        return frames;
    }

    @Implementation
    protected static synchronized int nativeRequest(long handle, int what) {
        long[] stream = streams.get(handle);
        if (stream == null) return -869;
        // 0 start, 1 pause, 2 flush, 3 stop.
        if (what == 0 || what == 1 || what == 3) stream[4] = what == 0 ? 1 : 0;
        return 0;
    }

    @Implementation
    protected static synchronized long nativeFramesWritten(long handle) {
        long[] stream = streams.get(handle);
        return stream == null ? 0 : stream[3];
    }

    @Implementation
    protected static synchronized long nativeFramesRead(long handle) {
        long[] stream = streams.get(handle);
        return stream == null || stream[4] == 0 ? 0 : stream[3];
    }

    @Implementation
    protected static int nativeDeviceId(long handle) {
        return 0;
    }

    @Implementation
    protected static synchronized void nativeClose(long handle) {
        streams.remove(handle);
    }

    @Implementation
    protected static String nativeResultText(int code) {
        return "AAudio result " + code;
    }
}
