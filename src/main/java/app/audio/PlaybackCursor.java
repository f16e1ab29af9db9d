package app.audio;

/**
 * Plain mutable holder with no synchronization; callers must guard shared access.
 */
public final class PlaybackCursor {
    public int index;
    public int state;
    public long position;
}
