package app.session;

/** Stand-in for a Media3 session internal, a custom session command, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public class SessionCommand {
    public Object customAction;
}
