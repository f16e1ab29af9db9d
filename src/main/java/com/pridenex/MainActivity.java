package com.pridenex;

import app.audio.FineVolume;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The main screen: the React Native app's "PrideNex" surface. Hardware keys go to native fine volume
 * first, as on the lock screen. (These bodies were bound at run time by a protector library that is
 * not in this tree; they are the shortest that create the real classes.)
 */
public final class MainActivity extends ReactActivity {

  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    return FineVolume.INSTANCE.onKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Restored state is not used, as on the lock screen.
    super.onCreate(null);
  }

  @Override
  public final void onPause() {
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
  }

  @Override
  protected final ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, "PrideNex", DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
