package app.session;

/** Stand-in for a Media3 session internal, a connected controller, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only its type. */
public interface ControllerInfo {
}
