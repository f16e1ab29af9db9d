package app.stubs;

import com.facebook.react.fabric.SurfaceHandlerBinding;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for React Native's native surface handler behind SurfaceHandlerBinding (a Robolectric
 * shadow), which cannot load on a desktop JVM: it keeps the name of the app that the surface shows
 * and answers it. The surface is never started here.
 */
@Implements(value = SurfaceHandlerBinding.class, isInAndroidSdk = false)
public class ShadowSurfaceHandlerBinding {
    private String moduleName;

    @Implementation
    protected void __constructor__(String moduleName) {
        this.moduleName = moduleName;
    }

    @Implementation
    protected String getModuleNameNative() {
        return moduleName;
    }
}
