package app.stubs;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for React Native's native libraries (a Robolectric shadow of SoLoader): their .so files
 * cannot load on a desktop JVM. init takes the app and its library mapping as on a device, and each
 * library asked for is reported loaded without loading anything. The natives that the start then
 * calls (React Native's feature-flag store, the Hermes and Fabric factories, the default components'
 * registration) belong to classes that robolectric.properties instruments, where Robolectric runs a
 * native method as a no-op that answers its type's default.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {}

    @Implementation
    protected static boolean loadLibrary(String name) {
        return true;
    }
}
