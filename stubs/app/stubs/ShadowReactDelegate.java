// Stand-in for React Native's start of an activity's React app (ReactDelegate.loadApp): its instance
// manager loads the native runtime (Hermes, JNI), which cannot load on a desktop JVM, so under
// Robolectric the activity gets its root view, named for the app, and no JavaScript starts.
package app.stubs;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactRootView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ReactDelegate.class, isInAndroidSdk = false)
public class ShadowReactDelegate {
  @RealObject private ReactDelegate real;

  @Implementation
  protected void loadApp(String appKey) {
    ReactRootView view = ReflectionHelpers.callInstanceMethod(real, "createRootView");
    ReflectionHelpers.setField(view, "mJSModuleName", appKey);
    ReflectionHelpers.setField(real, "mReactRootView", view);
  }
}
