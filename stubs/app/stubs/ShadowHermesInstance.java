package app.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.runtime.hermes.HermesInstance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of React Native's Hermes runtime factory (a Robolectric shadow of
 * HermesInstance), which cannot load on a desktop JVM: the factory gets a peer with no engine
 * behind it, so the React host can be built; no JavaScript runs here.
 */
@Implements(HermesInstance.class)
public class ShadowHermesInstance {
    @Implementation
    protected static HybridData initHybrid(Object reactNativeConfig, boolean allocInOldGenBeforeTTI) {
        return new HybridData();
    }
}
