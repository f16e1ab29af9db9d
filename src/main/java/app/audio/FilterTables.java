/*
 * Builds the FIR filter tables used for sample rate reduction. A 55-tap half-band low-pass kernel
 * supplies the center and odd taps that SampleRingBuffer uses. Tables built from a 96-tap kernel
 * turn each byte of 1-bit samples into a weighted sum. All tables are computed once during static
 * initialization, and createSampler decides how many halving stages a given input rate needs.
 */
package app.audio;

public abstract class FilterTables {
    public static final float kernelCenter;
    public static final float[] kernelTaps;
    public static final float[][] lsbFirstSignTable;
    public static final float[][] msbFirstSignTable;

    /**
     * A cutoff of 0.25 makes a half-band filter: at every even nonzero distance x from the center,
     * sin(2π·0.25·x) is zero, so only the center and odd-distance taps are nonzero.
     */
    public static final double[] kernel = designKernel(55, 0.25, 9.0);

    // Kaiser-windowed sinc low-pass kernel, normalized to a unit sum.
    public static final double[] designKernel(int length, double cutoff, double beta) {
        double[] kernel = new double[length];
        // For 55 taps the center is 27.0, an exact tap. For an even length such as 96 it is 47.5,
        // between two taps, so x is never zero there.
        double center = (length - 1) / 2.0;

        double i0Beta = besselI0(beta);
        double totalSum = 0.0;

        for (int i = 0; i < length; i++) {
            double x = i - center;
            double sinc;

            if (x == 0.0) {
                sinc = 2.0 * cutoff;
            } else {
                sinc = Math.sin(2.0 * Math.PI * cutoff * x) / (Math.PI * x);
            }

            // r runs from -1 at the first tap to 1 at the last, so the window falls to
            // I0(0)/I0(beta) at the ends. The clamp keeps sqrt from getting a negative argument.
            double r = x / center;
            double window = 1.0 - r * r;
            if (window < 0.0) {
                window = 0.0;
            }

            double windowValue = besselI0(beta * Math.sqrt(window));
            kernel[i] = windowValue * sinc / i0Beta;
            totalSum += kernel[i];
        }

        // Dividing by the sum makes the taps add up to 1, so a constant input passes with unit
        // gain.
        for (int i = 0; i < length; i++) {
            kernel[i] = kernel[i] / totalSum;
        }

        return kernel;
    }

    static {
        double[] upsamplingKernel = designKernel(96, 0.07263321995464853, 10.0);

        lsbFirstSignTable = buildSignTable(upsamplingKernel, true);
        msbFirstSignTable = buildSignTable(upsamplingKernel, false);

        // Index 27 is the center tap of the 55-tap kernel.
        kernelCenter = (float) kernel[27];

        float[] firHalf = new float[14];
        for (int i = 0; i < 14; i++) {
            // Entry i takes the tap at distance 1 + 2i from the center, so entries 0 to 13 cover
            // distances 1, 3, …, 27. The even-distance taps are zero, and the symmetric right side
            // is read by mirroring.
            firHalf[i] = (float) kernel[27 - (1 + i * 2)];
        }

        kernelTaps = firHalf;
    }

    // For each block of 8 taps, maps every byte of 1-bit samples (+1/-1 per bit) to its weighted sum.
    public static final float[][] buildSignTable(double[] kernel, boolean lsbFirst) {
        // 12 blocks of 8 taps cover all 96 taps of the kernel passed in.
        float[][] table = new float[12][];

        for (int block = 0; block < 12; block++) {
            float[] values = new float[256];

            for (int value = 0; value < 256; value++) {
                double sum = 0.0;

                for (int bit = 0; bit < 8; bit++) {
                    // lsbFirst reads the lowest bit first; otherwise the highest bit comes first.
                    int shifted = lsbFirst ? (value >> bit) : (value >> (7 - bit));
                    double sign = (shifted & 1) != 0 ? 1.0 : -1.0;
                    sum += sign * kernel[block * 8 + bit];
                }

                values[value] = (float) (sum * 1.4);
            }

            table[block] = values;
        }

        return table;
    }

    // Halves the rate until it is at most the target, with one half-band stage per halving.
    public static final kotlin.Pair<SampleRingBuffer[], Integer> createSampler(int sampleRate, int targetRate) {
        int currentRate = sampleRate;
        int factorCount = 0;

        // Example: 176400 with target 48000 halves to 88200 and then 44100, giving two stages and
        // a returned rate of 44100. A rate already at or below the target gets no stages and comes
        // back unchanged.
        while (currentRate > targetRate) {
            currentRate /= 2;
            factorCount++;
        }

        SampleRingBuffer[] buffers = new SampleRingBuffer[factorCount];
        for (int i = 0; i < factorCount; i++) {
            buffers[i] = new SampleRingBuffer();
        }

        return new kotlin.Pair<>(buffers, Integer.valueOf(currentRate));
    }

    // Zeroth-order modified Bessel function of the first kind, by its power series.
    public static final double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        int n = 1;

        // Each term is the previous one times (x / 2n)², which gives (x/2)^(2n)/(n!)². Summing
        // stops once a term falls below 1e-12 of the running sum, and x = 0 returns 1 after one
        // step.
        while (term > sum * 1.0E-12) {
            double divisor = 2.0 * n;
            double ratio = x / divisor;
            term *= ratio * ratio;
            sum += term;
            n++;
        }

        return sum;
    }
}
