package app.flags

import com.facebook.react.config.ReactFeatureFlags

/** Stand-in for React Native's feature flags as DispatchRunnable kind 11 reads them: the bridgeless switch, handed on to ReactFeatureFlags. */
object FeatureFlags {
    fun enableBridgelessArchitecture(): Boolean = ReactFeatureFlags.enableBridgelessArchitecture
}
