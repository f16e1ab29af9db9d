/*
 * A single 2:1 decimating half-band stage. It keeps the last 64 samples in a ring and, on every
 * second input, applies the FilterTables kernel centered 27 samples behind the newest.
 * createSampler allocates one buffer per halving.
 */
package app.audio;

public final class SampleRingBuffer {
    public final float[] buffer = new float[64];

    public int writeIndex;

    public boolean filled;

    // Stores the sample and, on every other call, returns the half-band filtered output; otherwise NaN.
    public final float push(float value) {
        this.buffer[this.writeIndex] = value;
        // Masking with 63 wraps the index, which requires the buffer length to stay 64.
        this.writeIndex = (this.writeIndex + 1) & 63;

        boolean wasFilled = this.filled;
        this.filled = !wasFilled;

        // The first push after creation or reset produces output, the second returns NaN, and so
        // on alternately.
        if (wasFilled) {
            return Float.NaN;
        } else {
            // Example: with the newest sample at slot 4 the center is -23, masked to 41. Taps
            // reach 27 either side, so the filter spans the 55 newest samples.
            int center = ((this.writeIndex - 1) & 63) - 27;
            float sum = FilterTables.kernelCenter * this.buffer[center & 63];
            for (int i = 0; i < 14; i++) {
                int offset = i * 2 + 1;
                float tap = FilterTables.kernelTaps[i];
                sum += (this.buffer[(center + offset) & 63] + this.buffer[(center - offset) & 63]) * tap;
            }
            return sum;
        }
    }

    public final void reset() {
        java.util.Arrays.fill(this.buffer, 0f);
        this.writeIndex = 0;
        this.filled = false;
    }
}
