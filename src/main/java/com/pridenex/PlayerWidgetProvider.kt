/*
 * Receives the home-screen widget's lifecycle callbacks and its transport-button broadcasts.
 * Lifecycle events log a description of the placed widgets, refresh the visualizer and redraw
 * through WidgetHelper. Button intents are turned into an action word and handed to the playback
 * service's transport listener if one is set; otherwise the app's launch activity is opened
 * instead. The companion holds shared static state (the artwork key and bitmap pair, default
 * colour roles, a button bitmap cache) and three lock objects, none of which this class's own
 * methods read.
 */
package com.pridenex

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle

import app.activity.DiagLog
import app.audio.AudioReport
import app.audio.VisualizerWidget
import app.audio.WidgetHelper

import java.util.HashMap

/**
 * Home-screen player widget. Its transport buttons are forwarded to the playback service, or open
 * the app when the service is not running.
 */
class PlayerWidgetProvider : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
    AudioReport.log("widget", WidgetHelper.describeWidgets(context))
    VisualizerWidget.refreshVisualizer(context)
    WidgetHelper.redraw(context)
  }

  /**
   * Before Android 12 the layout for the new size is applied here directly; from Android 12 on all
   * widgets are redrawn.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle?,
  ) {
    AudioReport.log("widget", WidgetHelper.describeWidgets(context))
    VisualizerWidget.refreshVisualizer(context)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      // Only the widget whose options changed is updated here, with a layout picked from its new
      // options bundle and the artwork WidgetHelper currently loads.
      manager.updateAppWidget(
        appWidgetId,
        WidgetHelper.buildViews(
          context, WidgetHelper.layoutFor(newOptions), WidgetHelper.loadArtwork(context), false),
      )
    } else {
      WidgetHelper.redraw(context)
    }
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    VisualizerWidget.refreshVisualizer(context)
  }

  override fun onReceive(context: Context, intent: Intent) {
    // The base class turns the standard widget broadcasts into calls to onUpdate, onDeleted and
    // onAppWidgetOptionsChanged, so this must run before the custom actions are checked.
    super.onReceive(context, intent)
    // Any other action, including the standard widget broadcasts already handled above, returns
    // here; for example ACTION_NEXT becomes "next".
    val action = when (intent.action) {
      ACTION_PLAY_PAUSE -> "playPause"
      ACTION_NEXT -> "next"
      ACTION_PREV -> "previous"
      else -> return
    }
    val listener = NativePlaybackService.transportListener
    // The early return keeps the app from also being launched when a listener has taken the
    // action.
    if (listener != null) { listener(action); return }
    try {
      // With no listener the pressed action is not carried out; the button only brings up the app,
      // and nothing starts if the package has no launch intent.
      val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
      if (open != null) context.startActivity(open)
    } catch (e: Exception) {
      DiagLog.warn("Could not launch app from widget: ", e.message, "PlayerWidget")
    }
  }

  companion object {
    const val ACTION_PLAY_PAUSE = "com.pridenex.widget.PLAY_PAUSE"
    const val ACTION_NEXT = "com.pridenex.widget.NEXT"
    const val ACTION_PREV = "com.pridenex.widget.PREVIOUS"

    @JvmField var artworkKey: String? = null
    @JvmField var artwork: Pair<Bitmap, Bitmap>? = null

    @JvmField val defaultColors = mapOf(
      "accent" to "#D4A574",
      "onAccent" to "#0A0A0A",
      "background" to "#141414",
      "text" to "#FFFFFF",
      "textSecondary" to "#A3A3A3",
    )

    @JvmField val buttonLock = Any()
    @JvmField val artworkLock = Any()
    @JvmField val redrawLock = Any()
    /**
     * A plain HashMap, so any concurrent reads and writes need outside synchronization.
     */
    @JvmField val buttonCache = HashMap<Triple<Boolean, Int, Int>, Bitmap>()
  }
}
