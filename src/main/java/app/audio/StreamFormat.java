/*
 * Describes an audio stream's channels, rate, bit depth, duration, bitrate, input size, codec data
 * and data offset, and derives a buffer size from them.
 */
package app.audio;

public final class StreamFormat {
    public final int channels;
    public final int sampleRate;
    public final int bitsPerSample;
    public final long durationUs;
    public final int maxInputSize;
    public final int bitrate;
    public final byte[] codecData;
    public final long dataOffset;

    public StreamFormat(
            int channels,
            int sampleRate,
            int bitsPerSample,
            long durationUs,
            int bitrate,
            int maxInputSize,
            byte[] codecData,
            long dataOffset) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.durationUs = durationUs;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.codecData = codecData;
        this.dataOffset = dataOffset;
    }

    public final int computeBufferSize() {
        long computed;

        // A known maxInputSize wins, plus 64 bytes: 8192 gives 8256.
        if (this.maxInputSize > 0) {
            computed = (long) this.maxInputSize + 64L;
        } else {
            int bitrate = this.bitrate;
            if (bitrate <= 0) {
                // A missing or non-positive bitrate falls back to 65535.
                bitrate = 65535;
            }

            // Example: 16 bits gives (16 + 8) / 8 = 3, and 24 bits gives 4.
            int bytesPerSample = (this.bitsPerSample + 8) / 8;
            computed = Math.max(
                    32768L,
                    (long) bitrate * (long) this.sampleRate * (long) bytesPerSample + 64L);
        }

        // The cap of 4194304 keeps the cast to int in range. For example, bitrate 65535 at 44100
        // Hz with 3 bytes is far above it, so the cap is returned.
        return (int) Math.min(computed, 4194304L);
    }
}
