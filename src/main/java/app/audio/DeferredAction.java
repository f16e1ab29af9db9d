package app.audio;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Pair;

import androidx.media3.common.util.Log;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import com.facebook.react.bridge.Promise;
import com.facebook.react.devsupport.DevSupportManagerBase;
import com.facebook.react.devsupport.interfaces.ErrorType;
import com.facebook.react.devsupport.interfaces.StackFrame;
import com.pridenex.WaveformModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One Runnable for several deferred calls. actionId picks the branch, and target, argument, extra,
 * extraTwo and count mean different things in each branch.
 */
public final class DeferredAction implements Runnable {
    public final int actionId;
    public final Object target;
    public final Object argument;
    public final Object extra;
    public final int count;
    public final Object extraTwo;

    public DeferredAction(DevSupportManagerBase manager, String message, StackFrame[] frames, int count, ErrorType type) {
        this.actionId = 1;
        this.target = manager;
        this.argument = message;
        this.extra = frames;
        this.count = count;
        this.extraTwo = type;
    }

    /**
     * In this constructor argument holds path, extra holds label, and extraTwo holds the promise.
     */
    public DeferredAction(WaveformModule module, int count, String path, Promise promise, String label) {
        this.actionId = 0;
        this.target = module;
        this.count = count;
        this.argument = path;
        this.extra = label;
        this.extraTwo = promise;
    }

    /**
     * Any actionId outside 0 to 3 runs the default branch, which casts target to y1.j1_2.
     */
    public DeferredAction(Object target, Object argument, Object extra, Object extraTwo, int count, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
        this.extraTwo = extraTwo;
        this.count = count;
    }

    public DeferredAction(y1.j1_2 target, y1.U1_2 argument, int count, z1.c0_2 extra, y1.i1_2 extraTwo) {
        this.actionId = 4;
        this.target = target;
        this.argument = argument;
        this.count = count;
        this.extra = extra;
        this.extraTwo = extraTwo;
    }

    @Override
    public final void run() {
        int id = this.actionId;
        int count = this.count;
        switch (id) {
            case 0: {
                WaveformModule module = (WaveformModule) this.target;
                String path = (String) this.argument;
                Promise promise = (Promise) this.extraTwo;
                String label = (String) this.extra;
                // Passes count, path, promise and label, in that order.
                WaveformModule.analyzeTask(module, count, path, promise, label);
                return;
            }
            case 2: {
                t0.d0_2 eventForwarder = (t0.d0_2) this.target;
                Pair pair = (Pair) this.argument;
                G0.v_2 request = (G0.v_2) this.extra;
                G0.A_2 callback = (G0.A_2) this.extraTwo;
                u0.a_2 mediaController = (u0.a_2) eventForwarder.b.i;
                int sessionId = (Integer) pair.first;
                G0.E_2 sessionCallback = (G0.E_2) pair.second;
                ((u0.g_2) mediaController).k(
                        sessionId,
                        sessionCallback,
                        request,
                        callback,
                        count);
                return;
            }
            case 3: {
                y1.j0_2 controller = (y1.j0_2) this.target;
                AtomicInteger loadedCount = (AtomicInteger) this.argument;
                List mediaItems = (List) this.extra;
                ArrayList bitmapFutures = (ArrayList) this.extraTwo;

                // Each completed load increments the counter. Only the call that reaches
                // mediaItems.size() builds the items, so this block runs once, after all loads.
                if (loadedCount.incrementAndGet() == mediaItems.size()) {
                    for (int i = 0; i < bitmapFutures.size(); i++) {
                        // A null entry, or a failed or cancelled load, yields a null bitmap; the
                        // item is still emitted.
                        ListenableFuture future = (ListenableFuture) bitmapFutures.get(i);
                        Bitmap bitmap = null;

                        if (future != null) {
                            try {
                                bitmap = (Bitmap) Futures.getDone(future);
                            } catch (CancellationException | ExecutionException e) {
                                Log.e("MCImplLegacy", "Failed to get bitmap", e);
                            }
                        }

                        // Positions start at count, so entry i goes to count + i. bitmapFutures
                        // must not be longer than mediaItems.
                        controller.i.e(
                                y1.r_2.j((k0.H_2) mediaItems.get(i), bitmap),
                                count + i);
                    }
                }
                return;
            }
            default: {
                y1.j1_2 session = (y1.j1_2) this.target;
                y1.U1_2 command = (y1.U1_2) this.argument;
                z1.c0_2 controller = (z1.c0_2) this.extra;
                y1.i1_2 callback = (y1.i1_2) this.extraTwo;

                R2.a_2 listener = session.f;
                // Nothing at all runs when this check is true.
                if (!session.g.p()) {
                    boolean active = ((z1.S_2) session.k_2.n).a.isActive();

                    // Commands that arrive before the session is active are logged and dropped.
                    if (!active) {
                        Log.w(
                                "MediaSessionLegacyStub",
                                "Ignore incoming session command before initialization. "
                                        + "command="
                                        + (command == null
                                        ? (Object) Integer.valueOf(count)
                                        : (Object) command.b)
                                        + ", pid="
                                        + controller.a.b);
                        return;
                    }

                    y1.N0_2 controllerInfo = session.N(controller);

                    // A non-null command is checked itself; otherwise count is checked instead.
                    boolean hasPermission = command != null
                            ? listener.I(controllerInfo, command)
                            : listener.H(controllerInfo, count);

                    if (hasPermission) {
                        try {
                            // Runs only when permission is granted. A RemoteException from the
                            // callback is logged, not rethrown.
                            callback.c(controllerInfo);
                        } catch (RemoteException e) {
                            Log.w(
                                    "MediaSessionLegacyStub",
                                    "Exception in " + controllerInfo,
                                    e);
                        }
                    }
                }
            }
        }
    }
}
