package com.pridenex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The "TrackPlayerSessionModule" that PrideNexPackage registers. Its methods are not in this tree
 * and nothing native calls into it, so it holds only its registration.
 */
class TrackPlayerSessionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "TrackPlayerSessionModule"
}
