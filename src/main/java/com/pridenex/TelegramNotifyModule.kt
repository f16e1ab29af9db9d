/*
 * Exposes Telegram notification and relay-identity operations to React Native. It checks whether
 * the system allows notifications, saves notification settings, cancels the notification, and
 * reads, creates or deletes the relay install identity. Credential reads and creation go through
 * AudioSupport, while forgetting clears the relay SharedPreferences file directly while holding
 * AudioSupport.prefsLock.
 */
package com.pridenex

import android.app.NotificationManager
import android.content.Context

import app.audio.AudioSupport
import app.audio.TelegramNotifier

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * React Native bridge for the Telegram notification settings and the Telegram-relay identity.
 * Only [relayIdentity] rejects; everything else resolves.
 */
class TelegramNotifyModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TelegramNotifyModule"

  @ReactMethod
  fun allowed(promise: Promise) {
    val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    // When the NotificationManager cannot be obtained, notifications are reported as allowed.
    promise.resolve(manager == null || manager.areNotificationsEnabled())
  }

  @ReactMethod
  fun configure(config: ReadableMap, promise: Promise) {
    // Throwable is caught, so even an Error from saving resolves false.
    try {
      TelegramNotifier.saveSettings(reactContext, config)
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    TelegramNotifier.cancelNotification(reactContext)
    promise.resolve(true)
  }

  /** Resolves the Telegram-relay install identity (installId and secret). */
  @ReactMethod
  fun relayIdentity(promise: Promise) {
    try {
      // The two-part result is destructured in order, with the first part as installId and the
      // second as secret.
      val (installId, secret) = AudioSupport.getOrCreateTelegramCredentials(reactContext)
      promise.resolve(Arguments.createMap().apply {
        putString("installId", installId)
        putString("secret", secret)
      })
    } catch (e: Throwable) {
      promise.reject("RELAY_IDENTITY", e.message, e)
    }
  }

  /** Resolves whether this install has a saved relay identity. */
  @ReactMethod
  fun relayHasIdentity(promise: Promise) {
    // This only loads; it resolves true when a saved identity exists and never creates one.
    promise.resolve(AudioSupport.loadTelegramCredentials(reactContext) != null)
  }

  /** Debug: resolves the `debug.pridenex.relay` system property. */
  @ReactMethod
  fun relayDebug(promise: Promise) {
    promise.resolve(TelegramNotifier.getSystemProperty("debug.pridenex.relay"))
  }

  /** Deletes the stored relay identity. */
  @ReactMethod
  fun relayForget(promise: Promise) {
    synchronized(AudioSupport.prefsLock) {
      // commit writes synchronously, so the file is cleared before the lock is released and before
      // the promise resolves.
      reactContext.getSharedPreferences("pridenex_telegram_relay", Context.MODE_PRIVATE).edit()
        .clear().commit()
    }
    promise.resolve(true)
  }
}
