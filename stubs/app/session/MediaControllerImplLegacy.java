package app.session;

/** Stand-in for a Media3 session internal, the legacy media controller, that DeferredAction kind 3 uses; nothing in this tree builds it. Only the members that branch calls. */
public class MediaControllerImplLegacy {
    public ControllerCompat controllerCompat;

    /** Where the built queue items go, each at its position. */
    public interface ControllerCompat {
        void addQueueItem(Object item, int position);
    }
}
