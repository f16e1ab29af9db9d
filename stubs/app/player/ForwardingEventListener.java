package app.player;

/** Stand-in for a Media3 player internal, the media source list's forwarder of source events, that DeferredAction kind 2 uses; nothing in this tree builds it. Only the members that branch calls. */
public class ForwardingEventListener {
    public MediaSourceList mediaSourceList;

    /** The media source list, holding the analytics collector that the events are forwarded to. */
    public static class MediaSourceList {
        public Object eventListener;
    }
}
