/*
 * One-shot listener that, on the first host resume after it is registered, unregisters itself and
 * answers each queued promise through getInitialURL.
 */
package app.react.intent;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;

import java.util.Iterator;

public final class IntentModuleLifecycleListener implements LifecycleEventListener {
    public final IntentModule module;

    public IntentModuleLifecycleListener(IntentModule intentModule) {
        this.module = intentModule;
    }

    @Override // com.facebook.react.bridge.LifecycleEventListener
    public final void onHostDestroy() {
    }

    @Override // com.facebook.react.bridge.LifecycleEventListener
    public final void onHostPause() {
    }

    @Override // com.facebook.react.bridge.LifecycleEventListener
    public final void onHostResume() {
        // Removing itself first makes later resumes skip this work.
        this.module.getReactApplicationContext().removeLifecycleEventListener(this);
        IntentModule intentModule = this.module;
        // Holds the module's monitor while the queue is drained and reset.
        synchronized (intentModule) {
            Iterator it = intentModule.pendingOpenURLPromises.iterator();
            while (it.hasNext()) {
                intentModule.getInitialURL((Promise) it.next());
            }
            // The queue is cleared only after the loop, so each queued promise is answered once
            // and not again.
            intentModule.initialURLListener = null;
            intentModule.pendingOpenURLPromises.clear();
        }
    }
}
