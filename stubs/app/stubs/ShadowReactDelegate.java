// Stand-in for React Native's start of an activity's React app (ReactDelegate.loadApp): the app's
// React host makes the activity's surface, but starting it loads the native runtime (Hermes, JNI),
// which cannot load on a desktop JVM, so under Robolectric the activity gets its surface, named for
// the app, and no JavaScript starts.
package app.stubs;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ReactDelegate.class, isInAndroidSdk = false)
public class ShadowReactDelegate {
  @RealObject private ReactDelegate real;

  @Implementation
  protected void loadApp(String appKey) {
    ReactHost host = ReflectionHelpers.getField(real, "mReactHost");
    Activity activity = ReflectionHelpers.getField(real, "mActivity");
    Bundle options = ReflectionHelpers.getField(real, "mLaunchOptions");
    ReflectionHelpers.setField(real, "mReactSurface", host.createSurface(activity, appKey, options));
  }
}
