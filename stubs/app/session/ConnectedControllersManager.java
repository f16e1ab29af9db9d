package app.session;

/** Stand-in for a Media3 session internal, the check of a controller's commands, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public interface ConnectedControllersManager {
    boolean isSessionCommandAvailable(ControllerInfo controller, SessionCommand command);

    boolean isPlayerCommandAvailable(ControllerInfo controller, int command);
}
