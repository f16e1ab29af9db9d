package z1;

import android.media.session.MediaSession;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public class S_2 {
    public MediaSession a;
}
