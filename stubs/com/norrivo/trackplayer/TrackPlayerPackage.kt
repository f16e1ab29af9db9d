package com.norrivo.trackplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Stand-in for the React Native package of the player library (the one that builds ExoPlayer on
 * TappedRenderersFactory), which is not served here: a package with no modules and no view managers.
 */
class TrackPlayerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<NativeModule>()

    override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
