/*
 * Holds frequencies given as exact values plus inclusive ranges, with a readable text form and a
 * membership test; EMPTY has neither kind.
 */
package app.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FrequencyRanges {
    public static final FrequencyRanges EMPTY = new FrequencyRanges(new int[0], Collections.emptyList());

    public final int[] exactFrequencies;
    public final List<int[]> ranges;

    public FrequencyRanges(int[] exactFrequencies, List<int[]> ranges) {
        this.exactFrequencies = exactFrequencies;
        this.ranges = ranges;
    }

    /**
     * Example: exact values [44100, 48000] and range [88200, 96000] give "44100/48000, 88200-96000
     * Hz". With neither kind, the result is "none" with no unit.
     */
    public final String describe() {
        ArrayList<String> list = new ArrayList<>();
        int[] exact = this.exactFrequencies;
        if (exact.length != 0) {
            list.add(String.join("/", Arrays.stream(exact).mapToObj(String::valueOf).toArray(String[]::new)));
        }

        Iterator<int[]> it = this.ranges.iterator();
        while (it.hasNext()) {
            // Each range array is read as [low, high].
            int[] range = it.next();
            list.add(range[0] + "-" + range[1]);
        }

        if (list.isEmpty()) {
            return "none";
        }

        return String.join(", ", list) + " Hz";
    }

    /**
     * Exact values are checked first. A range matches when value lies between its bounds with both
     * ends included, so 96000 matches [88200, 96000].
     */
    public final boolean containsFrequency(int value) {
        if (Arrays.stream(this.exactFrequencies).anyMatch(f -> f == value)) {
            return true;
        }

        List<int[]> rangeList = this.ranges;
        if (rangeList != null && rangeList.isEmpty()) {
            return false;
        }

        Iterator<int[]> iterator = rangeList.iterator();
        while (iterator.hasNext()) {
            int[] range = iterator.next();
            if (value >= range[0] && value <= range[1]) {
                return true;
            }
        }
        return false;
    }
}
