package app.audio;

import g6.g_2;
import g6.h_2;
import g6.p_2;
import r6.a_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allowed frequencies in Hz, as single values plus ranges.
 */
public final class FrequencyRanges {
    public static final FrequencyRanges EMPTY = new FrequencyRanges(new int[0], p_2.n);

    public final int[] exactFrequencies;
    /**
     * Each element is an int[] holding low then high, and both ends are included.
     */
    public final List ranges;

    public FrequencyRanges(int[] exactFrequencies, List ranges) {
        this.exactFrequencies = exactFrequencies;
        this.ranges = ranges;
    }

    public final String describe() {
        ArrayList list = new ArrayList();
        int[] exact = this.exactFrequencies;
        if (exact.length != 0) {
            list.add(g_2.V(exact, "/", null, 62));
        }

        Iterator it = this.ranges.iterator();
        while (it.hasNext()) {
            int[] range = (int[]) it.next();
            // Example: {8000, 16000} becomes "8000-16000".
            list.add(range[0] + "-" + range[1]);
        }

        // "none" is returned only when there are no exact values and no ranges.
        if (list.isEmpty()) {
            return "none";
        }

        return a_2.b(
                h_2.j0(list, ", ", null, null, null, 62),
                " Hz");
    }

    public final boolean containsFrequency(int value) {
        if (g_2.G(this.exactFrequencies, value)) {
            return true;
        }

        List<int[]> rangeList = this.ranges;
        if (rangeList != null && rangeList.isEmpty()) {
            return false;
        }

        Iterator iterator = rangeList.iterator();
        while (iterator.hasNext()) {
            int[] range = (int[]) iterator.next();
            // Both ends match, so 16000 is inside {8000, 16000}.
            if (value >= range[0] && value <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
