package y1;

import android.graphics.Bitmap;

/** Stand-in for Media3's legacy conversion that DeferredAction kind 3 calls: a queue item of a media item and its artwork. */
public final class r_2 {
    public final k0.H_2 item;
    public final Bitmap artwork;

    private r_2(k0.H_2 item, Bitmap artwork) {
        this.item = item;
        this.artwork = artwork;
    }

    public static r_2 j(k0.H_2 item, Bitmap artwork) {
        return new r_2(item, artwork);
    }
}
