/*
 * A single Runnable class carries several unrelated deferred jobs. run() picks the job by actionId
 * and reads its inputs from the untyped slots target, argument, extra, extraTwo and count. Id 0
 * starts a WaveformModule analysis, and id 2 reports a media load start to a LoadEventCollector.
 * Id 3 adds queue items to a legacy media controller once all artwork loads finish, and any other
 * id is handled as a session command for a MediaSessionLegacyStub. The typed constructors fix the
 * id and slot layout, while the general constructor leaves both to the caller, who must match the
 * casts in run().
 */
package app.audio;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Pair;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import com.facebook.react.bridge.Promise;
import com.facebook.react.devsupport.DevSupportManagerBase;
import com.facebook.react.devsupport.interfaces.ErrorType;
import com.facebook.react.devsupport.interfaces.StackFrame;
import com.pridenex.WaveformModule;

import app.player.ForwardingEventListener;
import app.player.LoadEventCollector;
import app.session.ConnectedControllersManager;
import app.session.ControllerInfo;
import app.session.MediaControllerImplLegacy;
import app.session.MediaSessionLegacyStub;
import app.session.QueueItem;
import app.session.RemoteUserInfo;
import app.session.SessionCommand;
import app.session.SessionCompatImpl;
import app.session.SessionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run(); the typed constructors set 0, 1 and 4.
     */
    public final int actionId;
    public final Object target;
    public final Object argument;
    public final Object extra;
    /**
     * Its meaning depends on the job. It is passed to analyzeTask for id 0 and is the last
     * onLoadStarted argument for id 2. It is the first queue position for id 3 and the player
     * command code in the default branch.
     */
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
     * Slot layout for id 0: argument holds the path, extra the label and extraTwo the promise, and
     * case 0 reads them back from the same places.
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
     * Any actionId outside 0 to 3 runs the default branch, which casts target to MediaSessionLegacyStub.
     */
    public DeferredAction(Object target, Object argument, Object extra, Object extraTwo, int count, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
        this.extraTwo = extraTwo;
        this.count = count;
    }

    /**
     * Slot layout for session commands: the command goes in argument, the caller in extra and the
     * task in extraTwo. count holds the player command code used when command is null.
     */
    public DeferredAction(MediaSessionLegacyStub target, SessionCommand argument, int count, RemoteUserInfo extra, SessionTask extraTwo) {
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
                WaveformModule.analyzeTask(module, count, path, promise, label);
                return;
            }
            case 2: {
                ForwardingEventListener eventForwarder = (ForwardingEventListener) this.target;
                Pair pair = (Pair) this.argument;
                LoadEventInfo loadEventInfo = (LoadEventInfo) this.extra;
                MediaLoadData mediaLoadData = (MediaLoadData) this.extraTwo;
                // The listener is read from the forwarder's media source list when the job runs,
                // not when it is built.
                AnalyticsCollector collector = (AnalyticsCollector) eventForwarder.mediaSourceList.eventListener;
                // The pair holds the window index first and the media period id second.
                int windowIndex = (Integer) pair.first;
                MediaSource.MediaPeriodId mediaPeriodId = (MediaSource.MediaPeriodId) pair.second;
                ((LoadEventCollector) collector).onLoadStarted(
                        windowIndex,
                        mediaPeriodId,
                        loadEventInfo,
                        mediaLoadData,
                        count);
                return;
            }
            case 3: {
                MediaControllerImplLegacy controller = (MediaControllerImplLegacy) this.target;
                AtomicInteger loadedCount = (AtomicInteger) this.argument;
                List mediaItems = (List) this.extra;
                ArrayList bitmapFutures = (ArrayList) this.extraTwo;

                // Each completed load increments the counter. Only the call that reaches
                // mediaItems.size() builds the items, so this block runs once, after all loads.
                if (loadedCount.incrementAndGet() == mediaItems.size()) {
                    for (int i = 0; i < bitmapFutures.size(); i++) {
                        ListenableFuture future = (ListenableFuture) bitmapFutures.get(i);
                        Bitmap bitmap = null;

                        // A null future means no artwork for that item. A cancelled or failed
                        // future is logged and also leaves bitmap null, so the item is still
                        // added.
                        if (future != null) {
                            try {
                                // getDone does not wait; it requires the future to be complete
                                // already.
                                bitmap = (Bitmap) Futures.getDone(future);
                            } catch (CancellationException | ExecutionException e) {
                                Log.e("MCImplLegacy", "Failed to get bitmap", e);
                            }
                        }

                        // Positions start at count, so entry i goes to count + i. bitmapFutures
                        // must not be longer than mediaItems.
                        controller.controllerCompat.addQueueItem(
                                QueueItem.convertToQueueItem((MediaItem) mediaItems.get(i), bitmap),
                                count + i);
                    }
                }
                return;
            }
            default: {
                MediaSessionLegacyStub session = (MediaSessionLegacyStub) this.target;
                SessionCommand command = (SessionCommand) this.argument;
                RemoteUserInfo controller = (RemoteUserInfo) this.extra;
                SessionTask callback = (SessionTask) this.extraTwo;

                ConnectedControllersManager listener = session.connectedControllersManager;
                // A released session drops the command without logging or running it.
                if (!session.sessionImpl.isReleased()) {
                    // Commands that arrive while the platform session is inactive are logged and
                    // dropped. The log shows the custom action, or the player command code when
                    // command is null.
                    boolean active = ((SessionCompatImpl) session.sessionCompat.impl).platformSession.isActive();

                    if (!active) {
                        Log.w(
                                "MediaSessionLegacyStub",
                                "Ignore incoming session command before initialization. "
                                        + "command="
                                        + (command == null
                                        ? (Object) Integer.valueOf(count)
                                        : (Object) command.customAction)
                                        + ", pid="
                                        + controller.impl.pid);
                        return;
                    }

                    ControllerInfo controllerInfo = session.tryGetController(controller);

                    // A non-null SessionCommand is checked against the available session commands;
                    // otherwise count is checked as a player command code.
                    boolean hasPermission = command != null
                            ? listener.isSessionCommandAvailable(controllerInfo, command)
                            : listener.isPlayerCommandAvailable(controllerInfo, count);

                    if (hasPermission) {
                        // A RemoteException from the task is logged and swallowed, so it never
                        // propagates out of run().
                        try {
                            callback.run(controllerInfo);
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
