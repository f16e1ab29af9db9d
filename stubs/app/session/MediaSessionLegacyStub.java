package app.session;

/** Stand-in for a Media3 session internal, the legacy session stub, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public abstract class MediaSessionLegacyStub {
    public ConnectedControllersManager connectedControllersManager;
    public SessionImpl sessionImpl;
    public SessionCompat sessionCompat;

    public abstract ControllerInfo tryGetController(RemoteUserInfo remoteUserInfo);

    /** Whether the session is released. */
    public interface SessionImpl {
        boolean isReleased();
    }

    /** The holder of the platform session. */
    public static class SessionCompat {
        public Object impl;
    }
}
