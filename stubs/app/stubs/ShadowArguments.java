// Stand-in for React Native's native maps and arrays: Arguments.createMap/createArray build JNI-backed
// objects that cannot load on a desktop JVM, so under Robolectric they give JavaOnlyMap/JavaOnlyArray.
package app.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
