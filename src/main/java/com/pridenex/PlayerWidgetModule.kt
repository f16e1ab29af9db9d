package com.pridenex

import android.appwidget.AppWidgetManager
import android.content.ComponentName

import app.audio.WidgetHelper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * Pushes the player's state to the home-screen widget.
 *
 * Never rejects: failures resolve(false) so the caller can no-op.
 */
class PlayerWidgetModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PlayerWidgetModule"

  @ReactMethod
  fun update(info: ReadableMap, promise: Promise) {
    try {
      // Only the colour roles that were actually sent are passed on.
      val colours = listOf("accent", "onAccent", "background", "text", "textSecondary")
        .associateWith { stringOr(info, it) }
        .filterValues { it.isNotEmpty() }
      // Absent or null fields fall back to defaults: opacity 100, showArtwork true, the other
      // flags false, and title and artist "".
      WidgetHelper.saveState(
        context = reactContext,
        title = stringOr(info, "title"),
        artist = stringOr(info, "artist"),
        artwork = stringOr(info, "artwork").takeIf { it.isNotEmpty() },
        isPlaying = boolOr(info, "isPlaying", false),
        hasTrack = boolOr(info, "hasTrack", false),
        opacity = if (info.hasKey("opacity") && !info.isNull("opacity")) info.getInt("opacity") else 100,
        showArtwork = boolOr(info, "showArtwork", true),
        colors = LinkedHashMap(colours),
        showLyrics = boolOr(info, "showLyrics", false),
        showVisualizer = boolOr(info, "showVisualizer", false),
      )
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /** Sets the lyric line shown by the widget. */
  @ReactMethod
  fun setLyricLine(line: String, promise: Promise) {
    try { WidgetHelper.updateLyric(reactContext, line); promise.resolve(true) }
    catch (_: Exception) { promise.resolve(false) }
  }

  /** True only when at least one of THIS provider's widget instances is on the home screen. */
  @ReactMethod
  fun hasWidgets(promise: Promise) {
    try {
      val manager = AppWidgetManager.getInstance(reactContext)
      // Only ids bound to PlayerWidgetProvider are counted, so widgets from other providers do not
      // make this true.
      val count = manager.getAppWidgetIds(ComponentName(reactContext, PlayerWidgetProvider::class.java)).size
      promise.resolve(count > 0)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * An absent key, a null value and a null string all become "", so callers never pass null text
   * on.
   */
  private fun stringOr(map: ReadableMap, key: String): String =
    if (map.hasKey(key) && !map.isNull(key)) map.getString(key) ?: "" else ""

  /**
   * A missing or null key gives the default. A present value of another type throws, and update
   * then resolves false.
   */
  private fun boolOr(map: ReadableMap, key: String, default: Boolean): Boolean =
    if (map.hasKey(key) && !map.isNull(key)) map.getBoolean(key) else default
}
