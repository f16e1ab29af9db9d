package app.stubs;

import com.pridenex.UsbFsNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for libtunewellusb.so (usbfs transfers), which is not in this tree: the stand-in DAC
 * runs at high speed, takes each submitted data transfer (its bytes go to StandInDac.played) and
 * completes it once its packets (one per 125 µs microframe) have played, and answers feedback
 * transfers (one packet per millisecond) with its nominal rate in 16.16 format.
 */
@Implements(UsbFsNative.class)
public class ShadowUsbFsNative {
    private static final Map<Integer, ByteBuffer> buffers = new HashMap<>();
    private static final Map<Integer, int[]> lengths = new HashMap<>();
    private static final ArrayDeque<Integer> completed = new ArrayDeque<>();
    private static final Map<Integer, Long> due = new HashMap<>();
    private static long dataDue;
    private static final Map<Integer, Integer> endpoints = new HashMap<>();

    private static StandInDac dac(int fd) {
        StandInDac dac = StandInDac.current;
        return dac != null && dac.open && fd == 42 ? dac : null;
    }

    @Implementation
    protected static int nativeSpeed(int fd) {
        return dac(fd) != null ? 3 : -19;
    }

    @Implementation
    protected static int nativeDetach(int fd, int interfaceNumber) {
        return dac(fd) != null ? -61 : -19;
    }

    @Implementation
    protected static int nativeAttach(int fd, int interfaceNumber) {
        StandInDac dac = dac(fd);
        if (dac == null) return -19;
        dac.attached.add(interfaceNumber);
        return 0;
    }

    @Implementation
    protected static int nativeRelease(int fd, int interfaceNumber) {
        StandInDac dac = dac(fd);
        return dac != null && dac.claimed.remove((Integer) interfaceNumber) ? 0 : -22;
    }

    @Implementation
    protected static synchronized long nativeOpen(int fd, int flags) {
        buffers.clear();
        lengths.clear();
        completed.clear();
        endpoints.clear();
        due.clear();
        dataDue = System.nanoTime();
        return dac(fd) != null ? 1L : 0L;
    }

    /** The callers pass the transfer's index, its endpoint, its packet count and its buffer size. */
    @Implementation
    protected static synchronized ByteBuffer nativeAllocate(long handle, int index, int endpoint, int packets, int bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
        buffers.put(index, buffer);
        endpoints.put(index, endpoint);
        return buffer;
    }

    @Implementation
    protected static synchronized int nativeSubmit(long handle, int index, int packets, int[] packetLengths) {
        StandInDac dac = StandInDac.current;
        ByteBuffer buffer = buffers.get(index);
        if (dac == null || !dac.open || buffer == null) return -19;
        int total = 0;
        for (int i = 0; i < packets; i++) total += packetLengths[i];
        boolean feedback = (endpoints.get(index) & 0x80) != 0;
        if (feedback) {
            due.put(index, System.nanoTime() + packets * 1_000_000L);
        } else {
            // Transfers play one after another.
            dataDue = Math.max(dataDue, System.nanoTime()) + packets * 125_000L;
            due.put(index, dataDue);
        }
        if (feedback) {
            // Feedback: the nominal rate in frames per microframe, 16.16.
            long value = ((long) dac.rate << 16) / 8000;
            for (int p = 0; p < packets; p++) {
                for (int n = 0; n < packetLengths[p]; n++) buffer.put(p * packetLengths[p] + n, (byte) (value >> (8 * n)));
            }
        } else {
            byte[] bytes = new byte[Math.min(total, buffer.capacity())];
            ByteBuffer view = buffer.duplicate();
            view.position(0);
            view.get(bytes);
            dac.played.write(bytes, 0, bytes.length);
        }
        lengths.put(index, packetLengths.clone());
        completed.add(index);
        return 0;
    }

    /** Gives the index of a completed transfer, with [status, packets, then status and length per packet]; -1000 when none. */
    @Implementation
    protected static int nativeReap(long handle, int timeoutMs, int[] result) throws InterruptedException {
        long now = System.nanoTime();
        long wait = timeoutMs * 1_000_000L;
        synchronized (ShadowUsbFsNative.class) {
            Integer index = null;
            for (Integer candidate : completed) {
                long left = due.get(candidate) - now;
                if (left <= 0) {
                    index = candidate;
                    break;
                }
                wait = Math.min(wait, left);
            }
            if (index != null) {
                completed.remove(index);
                int[] packets = lengths.get(index);
                result[0] = 0;
                result[1] = packets.length;
                for (int p = 0; p < packets.length && 3 + 2 * p < result.length; p++) {
                    result[2 + 2 * p] = 0;
                    result[3 + 2 * p] = packets[p];
                }
                return index;
            }
        }
        Thread.sleep(Math.max(1, wait / 1_000_000L));
        return -1000;
    }

    /** A discarded transfer is reaped at once, as usbfs gives back a cancelled one. */
    @Implementation
    protected static synchronized int nativeDiscard(long handle, int index) {
        if (!completed.contains(index)) return -22;
        due.put(index, 0L);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeClose(long handle) {
        int outstanding = 0;
        buffers.clear();
        completed.clear();
        return outstanding;
    }
}
