package app.session;

import android.os.RemoteException;

/** Stand-in for a Media3 session internal, the task run for a permitted controller, that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public interface SessionTask {
    void run(ControllerInfo controller) throws RemoteException;
}
