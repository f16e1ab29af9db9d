package app.audio;

/**
 * Plain mutable holder with no synchronization; callers must guard shared access.
 */
public final class FlacFrameHeader {
    public int headerLength;
    public int blockSize;
    public long firstSample;
}
