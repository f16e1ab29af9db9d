/*
 * Immutable holder for a channel count, sample rate, bit depth and enabled flag. The constructor
 * takes depth before enabled.
 */
package app.audio;

public final class ChannelSpec {
    public final int channels;
    public final int sampleRate;
    public final boolean enabled;
    public final int depth;

    public ChannelSpec(int channels, int sampleRate, int depth, boolean enabled) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.enabled = enabled;
        this.depth = depth;
    }
}
