package app.session;

/** Stand-in for a Media3 session internal, the calling controller's process, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public class RemoteUserInfo {
    public Impl impl;

    /** The calling process. */
    public static class Impl {
        public int pid;
    }
}
