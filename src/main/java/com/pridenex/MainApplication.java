package com.pridenex;

import app.audio.VisualizerHub;
import app.audio.ReactHostProvider;
import app.audio.ReplayGainHelper;

import app.iter.TransformFunction;

import processing.PcmProcessorFactory;

import android.app.Application;

import com.norrivo.kotlinaudio.players.components.PcmTapRegistry;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.IOException;

public class MainApplication extends Application implements ReactApplication {

    public static final int initFlags = 0;

    public final Lazy<Object> reactHost;

    public MainApplication() {
      // Built in the constructor, so it exists before onCreate and any later lookup of the host.
      reactHost = LazyKt.lazy(new ReactHostProvider(0, this));
    }

    @Override
    public ReactHost getReactHost() {
      return (ReactHost) reactHost.getValue();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
      // The app runs bridgeless: React Native reaches it through getReactHost() only.
      throw new UnsupportedOperationException("bridgeless: use getReactHost()");
    }

    @Override
    public final void onCreate() {
      super.onCreate();

      // Library-level hooks used by the player for every new track.
      PcmTapRegistry.setTap(VisualizerHub.tap);

      PcmTapRegistry.setProcessorFactory(new PcmProcessorFactory(10));

      // The application context lives for the whole process, so the helper can hold it without
      // keeping an activity alive.
      ReplayGainHelper.appContext = getApplicationContext();

      PcmTapRegistry.setOnTrackSource(new TransformFunction(15));

      try {
        SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
      } catch (IOException e) {
        // Rethrown unchecked, so startup crashes here instead of continuing without native
        // libraries.
        throw new RuntimeException(e);
      }

      // React Native 0.76's new-architecture start: the feature-flag overrides, the TurboModule,
      // Fabric and bridgeless switches, and its default native library.
      DefaultNewArchitectureEntryPoint.load();
    }
}
