package com.pridenex;

import app.audio.FeatureFlags;
import app.audio.ReactHostProvider;
import app.audio.ReplayGainHelper;

import app.iter.TransformFunction;

import errors.NoWhenBranchException;

import processing.PcmProcessorFactory;

import config.AppConfig;

import android.app.Application;

import com.norrivo.kotlinaudio.players.components.PcmTapRegistry;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import kotlin.Lazy;
import kotlin.LazyKt;

import reactapp.HostApplication;

import java.io.IOException;

import startup.BuildFlavor;
import startup.ReactInitializer;

import flags.DefaultFeatureFlags;
import flags.ExperimentalFeatureFlags;
import flags.OverrideFeatureFlags;

public class MainApplication extends Application implements HostApplication {

    public static final int initFlags;

    static {
      initFlags = 0;
    }

    public final Lazy<Object> reactHost;

    public MainApplication() {
      ReactHostProvider hostProvider = new ReactHostProvider(0, this);
      // Built in the constructor, so it exists before onCreate and any later lookup of the host.
      reactHost = LazyKt.lazy(hostProvider);
    }

    @Override
    public final void onCreate() {
      super.onCreate();

      // Library-level hooks used by the player for every new track.
      PcmTapRegistry.setTap(FeatureFlags.tap);

      PcmTapRegistry.setProcessorFactory(new PcmProcessorFactory(10));

      ReplayGainHelper helper = ReplayGainHelper.INSTANCE;
      // The application context lives for the whole process, so the helper can hold it without
      // keeping an activity alive.
      ReplayGainHelper.appContext = getApplicationContext();

      PcmTapRegistry.setOnTrackSource(new TransformFunction(15));

      try {
        OpenSourceMergedSoMapping soMapping = OpenSourceMergedSoMapping.a;
        boolean soLoaderState = SoLoader.a;
        // The mapping is written under the SoLoader class lock and before init() below loads
        // native libraries.
        synchronized (SoLoader.class) {
          SoLoader.o = soMapping;
        }
        SoLoader.init(this, 0);
      } catch (IOException e) {
        // Rethrown unchecked, so startup crashes here instead of continuing without native
        // libraries.
        throw new RuntimeException(e);
      }

      // Feature-flag overrides chosen by the build flavor.
      switch (BuildFlavor.flavor.ordinal()) {
        case 0:
          ReactNativeFeatureFlagsCxxInterop.override(new DefaultFeatureFlags());
          break;
        case 1:
          ReactNativeFeatureFlagsCxxInterop.override(new ExperimentalFeatureFlags());
          break;
        case 2:
          ReactNativeFeatureFlagsCxxInterop.override(new OverrideFeatureFlags());
          break;
        default:
          throw new NoWhenBranchException();
      }

      // Set only after the flag overrides are in place and before ReactInitializer runs.
      BuildFlavor.reactReady = true; BuildFlavor.bridgeReady = true;

      ReactInitializer.initialize();
      // Reached only if every step above returned without throwing.
      AppConfig.enabled = true;
    }
}
