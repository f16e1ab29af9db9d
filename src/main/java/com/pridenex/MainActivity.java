package com.pridenex;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import delegate.ActivityDelegate;

import android.os.Bundle;
import android.view.KeyEvent;

import reactapp.BaseReactActivity;

public final class MainActivity extends BaseReactActivity {
  // The method bodies live in native code and are bound here.
  static {
    // A static initializer runs before any instance exists, so this binding happens before
    // onCreate or dispatchKeyEvent can be invoked.
    ApplicazioniCR.registerNativesForClass(4, MainActivity.class);
    // This must stay in the same static block, after registration, so both run exactly once per
    // class load.
    Hidden0.special_clinit_4_60(MainActivity.class);
  }

  @Override
  public final native boolean dispatchKeyEvent(KeyEvent event);

  @Override
  public final native void onCreate(Bundle savedInstanceState);

  @Override
  public final native void onPause();

  @Override
  public final native void onResume();

  @Override
  public final native ActivityDelegate u();
}
