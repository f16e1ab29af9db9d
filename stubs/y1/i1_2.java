package y1;

import android.os.RemoteException;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public interface i1_2 {
    void c(N0_2 controller) throws RemoteException;
}
