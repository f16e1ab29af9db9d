package app.session;

import android.media.session.MediaSession;

/** Stand-in for a Media3 session internal, the platform session's holder, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public class SessionCompatImpl {
    public MediaSession platformSession;
}
