// Stand-in for React Native's IntentModule as the merged IntentModuleLifecycleListener reaches it: the
// served class keeps its queue of getInitialURL promises and its listener private (its own listener
// does this job), so only the type and the members that copy calls.
package app.react.intent;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class IntentModule {
    public final List<Promise> pendingOpenURLPromises = new ArrayList<>();
    public LifecycleEventListener initialURLListener;

    public abstract ReactApplicationContext getReactApplicationContext();

    public abstract void getInitialURL(Promise promise);
}
