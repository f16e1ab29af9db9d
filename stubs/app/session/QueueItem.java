package app.session;

import android.graphics.Bitmap;

import androidx.media3.common.MediaItem;

/** Stand-in for Media3's legacy conversion that DeferredAction kind 3 calls: a queue item of a media item and its artwork. */
public final class QueueItem {
    public final MediaItem item;
    public final Bitmap artwork;

    private QueueItem(MediaItem item, Bitmap artwork) {
        this.item = item;
        this.artwork = artwork;
    }

    public static QueueItem convertToQueueItem(MediaItem item, Bitmap artwork) {
        return new QueueItem(item, artwork);
    }
}
