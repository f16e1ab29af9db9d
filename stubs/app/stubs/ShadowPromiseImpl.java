// Stand-in for React Native's native error map: PromiseImpl.reject builds a JNI-backed WritableNativeMap,
// which cannot load on a desktop JVM, so under Robolectric the rejection carries a JavaOnlyMap instead.
package app.stubs;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PromiseImpl.class)
public class ShadowPromiseImpl {
  @RealObject private PromiseImpl real;

  @Implementation
  public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    Callback reject = ReflectionHelpers.getField(real, "mReject");
    if (reject == null) return;
    JavaOnlyMap error = new JavaOnlyMap();
    error.putString("code", code != null ? code : "EUNSPECIFIED");
    String text = message != null ? message : throwable != null ? throwable.getMessage() : null;
    error.putString("message", text != null ? text : "Error not specified.");
    error.putMap("userInfo", userInfo);
    reject.invoke(error);
  }
}
