/*
 * Holds the player's helpers for the home-screen widget, an output keep-alive and an ASF audio
 * container parser in one singleton. saveState and updateLyric write widget state to the
 * "pridenex_widget" preferences. redraw then reads that state back, loads or generates square
 * artwork, and builds RemoteViews for every placed widget, choosing layouts from the sizes the
 * launcher reports. Artwork and play-button bitmaps are cached on PlayerWidgetProvider under its
 * locks, so repeated redraws reuse them. The keep-alive methods share three fields and a feeder
 * thread, while parseAsf loads a whole file, walks its header objects with the little-endian
 * readers and GUID matcher, and fills an AsfDemuxer.
 */
package app.audio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import app.ui.DispatchFunction
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import app.task.DispatchRunnable
import com.pridenex.PlayerWidgetProvider
import com.pridenex.R
import java.io.File
import java.io.InputStream

object WidgetHelper {
  /**
   * The feeder thread reads this on every loop pass, so writes made under the object lock must be
   * visible to it.
   */
  @Volatile
  var keepAliveTrack: android.media.AudioTrack? = null
  /**
   * The feeder thread of the current hold, which stopTrack takes and joins.
   */
  var keepAliveThread: Thread? = null
  /**
   * stopTrack clears this first, so the feeder loop exits at its next check.
   */
  @Volatile
  var keepAliveActive = false

  // Plays silence so the output stays open at the requested rate.
  @Synchronized
  fun startKeepAlive() {
    // A running hold is left alone; otherwise any leftover track and thread are torn down before a
    // new one is built.
    if (keepAliveActive && keepAliveTrack != null) return
    stopTrack()
    val format = android.media.AudioFormat.Builder()
      .setSampleRate(48_000)
      .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_STEREO)
      .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
      .build()
    // 48000 / 5 * 2 * 2 = 38400 bytes is 0.2 s of 16-bit stereo at 48 kHz, and the larger of that
    // and the platform minimum is used.
    val minimum = android.media.AudioTrack.getMinBufferSize(48_000, android.media.AudioFormat.CHANNEL_OUT_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT)
    val createdTrack = runCatching {
      android.media.AudioTrack.Builder()
        .setAudioAttributes(android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
          .build())
        .setAudioFormat(format)
        .setBufferSizeInBytes(maxOf(minimum, 48_000 / 5 * 2 * 2))
        .setTransferMode(android.media.AudioTrack.MODE_STREAM)
        .build()
    }.getOrElse { error ->
      AudioReport.log("MixerHold", "could not create the keep-alive track: ${error.javaClass.simpleName}: ${error.message}")
      return
    }
    // A track that builds but is not initialised is released here, so no native resources are kept
    // on this failure path.
    if (createdTrack.state != android.media.AudioTrack.STATE_INITIALIZED) {
      createdTrack.release()
      AudioReport.log("MixerHold", "the keep-alive track did not initialise")
      return
    }
    // Only a track that started playing is published to the fields, and every failure path
    // releases the track first.
    runCatching { createdTrack.play() }.getOrElse { error ->
      createdTrack.release()
      AudioReport.log("MixerHold", "the keep-alive track did not start: ${error.message}")
      return
    }
    // The fields are set before the thread starts because the loop's first check compares
    // keepAliveTrack with its own track and would otherwise exit at once.
    keepAliveTrack = createdTrack
    keepAliveActive = true
    // Feeds silence until this track is released (DispatchRunnable 1).
    val thread = Thread(DispatchRunnable(1, createdTrack), "PrideNexMixerHold")
    // As a daemon, this thread does not keep the process alive.
    thread.isDaemon = true
    keepAliveThread = thread
    thread.start()
    AudioReport.log("MixerHold", "holding the output: a silent track keeps it at the requested rate between tracks and through pauses")
  }

  @Synchronized
  fun releaseMixerHold(reason: String) {
    // When nothing is held, nothing is logged.
    if (keepAliveTrack == null) return
    stopTrack()
    AudioReport.log("MixerHold", "released ($reason)")
  }

  fun stopTrack() {
    // The flag and field are cleared before the release, so the feeder loop sees the change and
    // stops.
    keepAliveActive = false
    val current = keepAliveTrack
    keepAliveTrack = null
    if (current != null) {
      // pause and release are wrapped separately, so a failure in one still lets the other run and
      // the join still happens.
      runCatching { current.pause() }
      runCatching { current.release() }
    }
    val thread = keepAliveThread
    keepAliveThread = null
    // The join is skipped when the feeder thread itself calls this, since it would be waiting on
    // its own end. Otherwise the wait lasts at most 500 ms, and an interrupt just ends it.
    if (thread != null && thread !== Thread.currentThread()) {
      try {
        thread.join(500)
      } catch (e: InterruptedException) {
      }
    }
  }

  /**
   * Returns a diagnostic string such as "12: 250x110; 15: 180x110" built from each widget's
   * reported minimum size, or the exception message if a manager call throws.
   */
  fun describeWidgets(context: Context): String {
    return try {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager?.getAppWidgetIds(ComponentName(context, PlayerWidgetProvider::class.java)) ?: IntArray(0)
      if (ids.isEmpty()) {
        "no widget placed"
      } else {
        ids.joinToString("; ") { id ->
          DispatchFunction(6, manager).invoke(id) as String
        }
      }
    } catch (e: Exception) {
      "widgets: " + e.message
    }
  }

  /**
   * Fills one RemoteViews for the given layout entirely from the saved preferences and the
   * prepared artwork pair. expanded only matters for the two layouts that carry a lyric line and a
   * visualizer.
   */
  fun buildViews(context: Context, layout: Int, artwork: Pair<Bitmap, Bitmap>?, expanded: Boolean): RemoteViews {
    val prefs = context.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE)
    val hasTrack = prefs.getBoolean("hasTrack", false)
    val isPlaying = prefs.getBoolean("isPlaying", false)
    // Opacity is clamped to 0..100 and scaled to alpha 0..255, so 60 gives 60 * 255 / 100 = 153.
    val opacity = prefs.getInt("opacity", 100).coerceIn(0, 100)
    val views = RemoteViews(context.packageName, layout)
    views.setInt(R.id.widget_background, "setImageAlpha", opacity * 255 / 100)
    // Colors come from "color_<key>" strings, and a missing or unparseable value falls back to
    // the key's default in PlayerWidgetProvider.defaultColors.
    val color: (String) -> Int = { key ->
      DispatchFunction(7, prefs).invoke(key) as Int
    }
    val textColor = color("text")
    views.setInt(R.id.widget_background, "setColorFilter", color("background"))
    views.setTextColor(R.id.widget_title, textColor)
    views.setTextColor(R.id.widget_artist, color("textSecondary"))
    views.setInt(R.id.widget_prev, "setColorFilter", textColor)
    views.setInt(R.id.widget_next, "setColorFilter", textColor)
    // Without a track, the two text views show fixed string resources instead of a stale title and
    // artist.
    if (hasTrack) {
      views.setTextViewText(R.id.widget_title, prefs.getString("title", "") ?: "")
      views.setTextViewText(R.id.widget_artist, prefs.getString("artist", "") ?: "")
    } else {
      views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_no_track))
      views.setTextViewText(R.id.widget_artist, context.getString(R.string.widget_tap_to_open))
    }
    // The tall layout and the other layouts take different bitmaps from the artwork pair, and
    // with null artwork each uses its own drawable.
    if (layout == R.layout.widget_player_tall) {
      if (artwork != null) {
        views.setImageViewBitmap(R.id.widget_artwork, artwork.first)
      } else {
        views.setImageViewResource(R.id.widget_artwork, R.drawable.widget_art_large)
      }
    } else if (artwork != null) {
      // Real artwork fills the view edge to edge, so any background and padding left by an earlier
      // placeholder build are cleared.
      views.setImageViewBitmap(R.id.widget_artwork, artwork.second)
      views.setInt(R.id.widget_artwork, "setBackgroundResource", 0)
      views.setViewPadding(R.id.widget_artwork, 0, 0, 0, 0)
    } else {
      views.setImageViewResource(R.id.widget_artwork, R.drawable.ic_widget_art)
      views.setInt(R.id.widget_artwork, "setBackgroundResource", R.drawable.widget_art_background)
      // Placeholder padding is 9, 8 or 12 dp depending on the layout, converted to pixels: 12 dp
      // at density 2.75 gives 33 px.
      val padding = ((if (layout == R.layout.widget_player_short) 9 else if (layout == R.layout.widget_player_thin) 8 else 12)
        * context.resources.displayMetrics.density).toInt()
      views.setViewPadding(R.id.widget_artwork, padding, padding, padding, padding)
    }
    // Only these two layouts carry the lyric and visualizer views, so the others skip this block.
    if (layout == R.layout.widget_player_tall || layout == R.layout.widget_player) {
      val accent = color("accent")
      val lyric = prefs.getString("lyric", "") ?: ""
      // The lyric line needs an expanded size, non-empty text, a track and the showLyrics setting;
      // otherwise it is hidden and its text emptied.
      val showLyric = expanded && lyric.isNotEmpty() && prefs.getBoolean("hasTrack", false) &&
        prefs.getBoolean("showLyrics", false)
      views.setViewVisibility(R.id.widget_lyric, if (showLyric) View.VISIBLE else View.GONE)
      views.setTextViewText(R.id.widget_lyric, if (showLyric) lyric else "")
      views.setTextColor(R.id.widget_lyric, accent)
      val showVisualizer = expanded && hasTrack && prefs.getBoolean("showVisualizer", false)
      views.setViewVisibility(R.id.widget_visualizer, if (showVisualizer) View.VISIBLE else View.GONE)
      if (showVisualizer) {
        // The visualizer view gets the last live frame, or a bitmap rendered once from 24 zero
        // levels and kept as lastBitmap, then tinted with the accent color on each build.
        val bars = synchronized(VisualizerWidget) {
          VisualizerWidget.lastBitmap ?: VisualizerWidget.renderBitmap(FloatArray(24)).also { VisualizerWidget.lastBitmap = it }
        }
        views.setImageViewBitmap(R.id.widget_visualizer, bars)
        views.setInt(R.id.widget_visualizer, "setColorFilter", accent)
      }
    }
    val accent = color("accent")
    val onAccent = color("onAccent")
    // Play-button bitmaps are keyed by playing state and both colors. Once more than eight are
    // cached, the map is cleared before the new one is added, so it never holds more than nine.
    val buttonKey = Triple(isPlaying, accent, onAccent)
    val playButton = synchronized(PlayerWidgetProvider.buttonLock) {
      val cache = PlayerWidgetProvider.buttonCache
      cache[buttonKey] ?: run {
        if (cache.size > 8) cache.clear()
        shareable(drawPlayButton(context, isPlaying, accent, onAccent)).also { cache[buttonKey] = it }
      }
    }
    views.setImageViewBitmap(R.id.widget_play, playButton)
    // Background and padding are cleared so the drawn circle alone fills the button.
    views.setInt(R.id.widget_play, "setBackgroundResource", 0)
    views.setViewPadding(R.id.widget_play, 0, 0, 0, 0)
    // Each transport control broadcasts its own action to PlayerWidgetProvider.
    views.setOnClickPendingIntent(R.id.widget_play, broadcastIntent(context, "com.pridenex.widget.PLAY_PAUSE"))
    views.setOnClickPendingIntent(R.id.widget_next, broadcastIntent(context, "com.pridenex.widget.NEXT"))
    views.setOnClickPendingIntent(R.id.widget_prev, broadcastIntent(context, "com.pridenex.widget.PREVIOUS"))
    // Tapping the artwork, title or artist opens the app's launch activity, and when the package
    // has no launch intent these views get no click action.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (launchIntent != null) {
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      val activity = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
      views.setOnClickPendingIntent(R.id.widget_artwork, activity)
      views.setOnClickPendingIntent(R.id.widget_title, activity)
      views.setOnClickPendingIntent(R.id.widget_artist, activity)
    }
    return views
  }

  /**
   * The action's hash serves as the request code, so each control gets its own PendingIntent, and
   * FLAG_UPDATE_CURRENT refreshes an existing one instead of adding another.
   */
  fun broadcastIntent(context: Context, action: String): PendingIntent {
    val intent = Intent(context, PlayerWidgetProvider::class.java).setAction(action)
    return PendingIntent.getBroadcast(context, action.hashCode(), intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Returns the pair of rounded artwork bitmaps for the current track, or null when there is no
   * track or artwork is turned off. The result is cached under artworkKey, which is the artwork
   * URI or else the title and artist, so an unchanged track skips decoding.
   */
  fun loadArtwork(context: Context): Pair<Bitmap, Bitmap>? {
    val prefs = context.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE)
    val hasTrack = prefs.getBoolean("hasTrack", false)
    if (!hasTrack || !prefs.getBoolean("showArtwork", true)) return null
    val artworkUri = prefs.getString("artwork", null)
    val title = prefs.getString("title", "") ?: ""
    val artist = prefs.getString("artist", "") ?: ""
    val cacheKey = if (!artworkUri.isNullOrEmpty()) artworkUri else "generated:$title\n$artist"
    synchronized(PlayerWidgetProvider.artworkLock) {
      // A key hit returns the cached value, even when that value is null.
      if (cacheKey == PlayerWidgetProvider.artworkKey) return PlayerWidgetProvider.artwork
      var prepared: Pair<Bitmap, Bitmap>? = null
      try {
        // A URI that cannot be read or decoded falls back to artwork generated from the title and
        // artist, the same as having no URI.
        val decoded = if (!artworkUri.isNullOrEmpty()) decodeArtwork(context, artworkUri) else null
        prepared = if (decoded == null) {
          Pair(
            shareable(roundedSquare(ArtworkGenerator.generate(title, 480, artist, false), 480, 0.04f)),
            shareable(roundedSquare(ArtworkGenerator.generate(title, 160, artist, true), 160, 0.12f)),
          )
        } else {
          // Each bitmap is downscaled by halving before cropping, and the corner fractions 0.04 of
          // 480 and 0.12 of 160 both give a 19.2 px radius.
          Pair(
            shareable(roundedSquare(downscale(decoded, 480), 480, 0.04f)),
            shareable(roundedSquare(downscale(decoded, 160), 160, 0.12f)),
          )
        }
      } catch (e: OutOfMemoryError) {
        // After this error prepared stays null, and that null is stored under the key, so the same
        // artwork is not retried until the key changes.
        Log.w("PlayerWidget", "Artwork too large to prepare")
      }
      PlayerWidgetProvider.artworkKey = cacheKey
      PlayerWidgetProvider.artwork = prepared
      return prepared
    }
  }

  // Halves the bitmap while it stays at least twice the target size.
  fun downscale(bitmap: Bitmap, size: Int): Bitmap {
    var current = bitmap
    // Halving stops once one more step would drop the short side below size: 2000 px becomes 1000
    // and then 500 for size 480, and continues to 250 for size 160. The input is never modified,
    // and a bitmap already small enough comes back as is.
    while (minOf(current.width, current.height) / 2 >= size) {
      current = Bitmap.createScaledBitmap(current, current.width / 2, current.height / 2, true)
    }
    return current
  }

  /**
   * Draws a 56 dp circle in the background color, with one of two drawables chosen by playing and
   * inset 14 dp, so at density 2.0 the bitmap is 112 px and the icon spans 28..84 px. mutate keeps
   * the tint off the drawable's shared state.
   */
  fun drawPlayButton(context: Context, playing: Boolean, background: Int, tint: Int): Bitmap {
    val density = context.resources.displayMetrics.density
    val size = (56 * density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = background
    val radius = size / 2.0f
    canvas.drawCircle(radius, radius, radius, paint)
    val icon = context.getDrawable(if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play)?.mutate()
    if (icon != null) {
      icon.setTint(tint)
      val inset = (14 * density).toInt()
      val end = size - inset
      icon.setBounds(inset, inset, end, end)
      icon.draw(canvas)
    }
    return bitmap
  }

  /**
   * Decides whether any size the widget can take fits the expanded breakpoints. Before API 31 it
   * reuses the layout-based isExpanded; from 31 it checks each reported size, and one match is
   * enough.
   */
  fun hasExpandedSize(options: Bundle?): Boolean {
    if (Build.VERSION.SDK_INT < 31) return isExpanded(options)
    val sizes = options?.getParcelableArrayList<SizeF>("appWidgetSizes")
    if (sizes != null && sizes.isNotEmpty()) {
      for (size in sizes) {
        if (fitsExpanded(size.width, size.height)) return true
      }
      return false
    }
    // Without a size list, the minimum width pairs with the maximum height and the maximum width
    // with the minimum height, the portrait and landscape extremes. If no height is reported at
    // all, the widget counts as expanded.
    val minWidth = options?.getInt("appWidgetMinWidth", 0) ?: 0
    val maxWidth = options?.getInt("appWidgetMaxWidth", 0) ?: 0
    val minHeight = options?.getInt("appWidgetMinHeight", 0) ?: 0
    val maxHeight = options?.getInt("appWidgetMaxHeight", 0) ?: 0
    if ((maxHeight > 0 || minHeight > 0) && !fitsExpanded(minWidth.toFloat(), maxHeight.toFloat()) &&
      !fitsExpanded(maxWidth.toFloat(), minHeight.toFloat())) {
      return false
    }
    return true
  }

  // Picks the layout from the minimum size the launcher reports, in dp.
  fun layoutFor(options: Bundle?): Int {
    // The checks run in order, so width decides first. A 180 dp width gives widget_player_thin; 250 by 300
    // gives widget_player_tall; 300 by 100 gives widget_player_short; 300 by 180, or no reported size, gives
    // widget_player. Zero means not reported and never falls in the ranges starting at 1.
    val minWidth = options?.getInt("appWidgetMinWidth", 0) ?: 0
    val minHeight = options?.getInt("appWidgetMinHeight", 0) ?: 0
    if (minWidth in 1 until 200) return R.layout.widget_player_thin
    if (minHeight >= 260 && (minWidth == 0 || minWidth >= 220)) return R.layout.widget_player_tall
    if (minHeight in 1 until 120 || minWidth in 1 until 260) return R.layout.widget_player_short
    return R.layout.widget_player
  }

  fun isExpanded(options: Bundle?): Boolean {
    val layout = layoutFor(options)
    val minHeight = options?.getInt("appWidgetMinHeight", 0) ?: 0
    // && binds tighter than ||, so this is widget_player_tall, or widget_player with at least 200 dp of
    // height.
    return layout == R.layout.widget_player_tall || layout == R.layout.widget_player && minHeight >= 200
  }

  /**
   * Lists the widget ids whose options fit an expanded size, and any exception from the widget
   * manager yields an empty array.
   */
  fun expandedWidgetIds(context: Context): IntArray {
    try {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager?.getAppWidgetIds(ComponentName(context, PlayerWidgetProvider::class.java)) ?: IntArray(0)
      val live = ArrayList<Int>()
      for (id in ids) {
        if (hasExpandedSize(manager?.getAppWidgetOptions(id))) live.add(id)
      }
      val result = live.toIntArray()
      // The per-widget dump runs only when debug logging is on for this tag, so only then are the
      // options fetched a second time.
      if (Log.isLoggable("PlayerWidget", Log.DEBUG)) {
        for (id in ids) {
          val options = manager?.getAppWidgetOptions(id)
          val isLive = result.contains(id)
          Log.d("PlayerWidget", "widget $id options $options live=$isLive")
        }
      }
      return result
    } catch (e: Exception) {
      Log.w("PlayerWidget", "Widget sizes unreadable: " + e.message)
      return IntArray(0)
    }
  }

  /**
   * Decodes in two passes: the first only fills outWidth and outHeight, and the second uses a
   * power-of-two sample size chosen from the short side. For 2000 px the side halves to 1000
   * (sample 2), then 500 (sample 4), then 250 stops, so the image decodes to about 500 px, while
   * 900 px keeps sample 1.
   */
  fun decodeArtwork(context: Context, uri: String?): Bitmap? {
    if (!uri.isNullOrEmpty()) {
      try {
        val bounds = BitmapFactory.Options()
        var sampleSize = 1
        bounds.inJustDecodeBounds = true
        val bytes = readArtworkBytes(context, uri)
        if (bytes != null) {
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
          val options = BitmapFactory.Options()
          // An image whose bounds cannot be read reports negative sizes, which halve to zero and
          // keep sample size 1.
          var side = minOf(bounds.outWidth, bounds.outHeight)
          while (true) {
            side /= 2
            if (side < 480) break
            sampleSize *= 2
          }
          options.inSampleSize = sampleSize
          return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        }
      } catch (e: Exception) {
        Log.w("PlayerWidget", "Artwork decode failed: " + e.message)
      } catch (e: OutOfMemoryError) {
        Log.w("PlayerWidget", "Artwork too large to decode")
      }
    }
    return null
  }

  /**
   * Writes the whole widget state in one preferences edit, with opacity clamped to 0..100 and each
   * color stored as "color_<key>", then refreshes the visualizer and redraws. apply updates the
   * in-memory preferences at once, so the redraw that follows already reads the new values.
   */
  fun saveState(
    context: Context,
    title: String,
    artist: String,
    artwork: String?,
    isPlaying: Boolean,
    hasTrack: Boolean,
    opacity: Int,
    showArtwork: Boolean,
    colors: LinkedHashMap<String, String>,
    showLyrics: Boolean,
    showVisualizer: Boolean,
  ) {
    val editor = context.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE).edit()
      .putBoolean("showLyrics", showLyrics)
      .putBoolean("showVisualizer", showVisualizer)
      .putString("title", title)
      .putString("artist", artist)
      .putString("artwork", artwork)
      .putBoolean("isPlaying", isPlaying)
      .putBoolean("hasTrack", hasTrack)
      .putInt("opacity", opacity.coerceIn(0, 100))
      .putBoolean("showArtwork", showArtwork)
    // Only the given color keys are written, and keys absent from the map keep their earlier
    // stored values.
    for ((key, value) in colors) {
      editor.putString("color_$key", value)
    }
    editor.apply()
    VisualizerWidget.refreshVisualizer(context)
    redraw(context)
  }

  fun readArtworkBytes(context: Context, uri: String): ByteArray? {
    if (uri.startsWith("data:")) {
      val comma = uri.indexOf(',')
      if (comma >= 0) {
        return Base64.decode(uri.substring(comma + 1), Base64.DEFAULT)
      }
    } else if (uri.startsWith("content://")) {
      val stream = context.contentResolver.openInputStream(Uri.parse(uri))
      if (stream != null) {
        return stream.use { it.readBytes() }
      }
    } else {
      val file = File(ReplayGainHelper.filePath(uri)).takeIf { it.exists() }
      if (file != null) {
        return file.readBytes()
      }
    }
    return null
  }

  /**
   * Redraws every placed widget, holding redrawLock so that concurrent callers do not interleave
   * updates.
   */
  fun redraw(context: Context) {
    try {
      val manager = AppWidgetManager.getInstance(context) ?: return
      val ids = manager.getAppWidgetIds(ComponentName(context, PlayerWidgetProvider::class.java))
      if (ids.isEmpty()) return
      if (Log.isLoggable("PlayerWidget", Log.DEBUG)) {
        for (id in ids) {
          val options = manager.getAppWidgetOptions(id)
          val minWidth = options?.getInt("appWidgetMinWidth")
          val minHeight = options?.getInt("appWidgetMinHeight")
          val maxWidth = options?.getInt("appWidgetMaxWidth")
          val maxHeight = options?.getInt("appWidgetMaxHeight")
          Log.d("PlayerWidget", "widget $id size minW=$minWidth minH=$minHeight maxW=$maxWidth maxH=$maxHeight")
        }
      }
      synchronized(PlayerWidgetProvider.redrawLock) {
        // The requested frame number is read before drawing and stored as drawnFrame afterwards,
        // so a request that arrives mid-draw leaves requestedFrame ahead of drawnFrame.
        val frame = synchronized(VisualizerWidget) { VisualizerWidget.requestedFrame }
        val artwork = loadArtwork(context)
        // From API 31 one size-mapped RemoteViews serves all ids and the launcher picks the entry
        // for each size, while earlier versions get one build per id from that id's options.
        if (Build.VERSION.SDK_INT >= 31) {
          manager.updateAppWidget(ids, responsiveViews(context, artwork))
        } else {
          for (id in ids) {
            val options = manager.getAppWidgetOptions(id)
            manager.updateAppWidget(id, buildViews(context, layoutFor(options), artwork, isExpanded(options)))
          }
        }
        synchronized(VisualizerWidget) { VisualizerWidget.drawnFrame = frame }
      }
    } catch (e: Exception) {
      // Any exception from the widget manager is logged, and the redraw is skipped.
      Log.w("PlayerWidget", "Widget redraw failed: " + e.message)
    }
  }

  // Size breakpoints in dp, matched by the launcher against the widget's current size.
  fun responsiveViews(context: Context, artwork: Pair<Bitmap, Bitmap>?): RemoteViews {
    // Each entry is the smallest size at which its variant applies, mirroring layoutFor and
    // fitsExpanded: 260 by 200 switches widget_player to expanded, and 220 by 260 selects widget_player_tall.
    // All five builds run on every redraw and share the same artwork and cached play button.
    return RemoteViews(mapOf(
      SizeF(1.0f, 1.0f) to buildViews(context, R.layout.widget_player_thin, artwork, false),
      SizeF(200.0f, 1.0f) to buildViews(context, R.layout.widget_player_short, artwork, false),
      SizeF(260.0f, 120.0f) to buildViews(context, R.layout.widget_player, artwork, false),
      SizeF(260.0f, 200.0f) to buildViews(context, R.layout.widget_player, artwork, true),
      SizeF(220.0f, 260.0f) to buildViews(context, R.layout.widget_player_tall, artwork, true),
    ))
  }

  // Center-crops to a square of the given size with rounded corners.
  fun roundedSquare(bitmap: Bitmap, size: Int, cornerFraction: Float): Bitmap {
    // The shorter side is centered and scaled to size: a 600 by 400 input shifts 100 px left and
    // scales by 480 / 400 = 1.2 for size 480. CLAMP tiling fills any sub-pixel gap at the edges
    // with edge pixels.
    val side = minOf(bitmap.width, bitmap.height).toFloat()
    val target = size.toFloat()
    val scale = target / side
    val matrix = Matrix()
    matrix.setTranslate(-(bitmap.width - side) / 2.0f, -(bitmap.height - side) / 2.0f)
    matrix.postScale(scale, scale)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    shader.setLocalMatrix(matrix)
    paint.shader = shader
    val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // The corner radius is a fraction of the output side, so 0.04 * 480 gives 19.2 px.
    val radius = cornerFraction * target
    Canvas(result).drawRoundRect(RectF(0.0f, 0.0f, target, target), radius, radius, paint)
    return result
  }

  /**
   * Saves the lyric only when it differs from the stored one, and requests a redraw only if lyrics
   * are turned on and some widget is expanded.
   */
  fun updateLyric(context: Context, lyric: String?) {
    val prefs = context.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE)
    val current = prefs.getString("lyric", "") ?: ""
    // The stored value read here is never null, so a null lyric always counts as a change, and
    // putString with null removes the key so later reads give "".
    if (current == lyric) return
    prefs.edit().putString("lyric", lyric).apply()
    if (prefs.getBoolean("showLyrics", false) && expandedWidgetIds(context).isNotEmpty()) {
      // Bumping requestedFrame records newer state, and when frameScheduled is already true
      // nothing is posted here.
      val scheduled = synchronized(VisualizerWidget) {
        VisualizerWidget.appContext = context.applicationContext
        VisualizerWidget.requestedFrame++
        VisualizerWidget.frameScheduled
      }
      if (!scheduled) {
        val handler = VisualizerWidget.getHandler()
        val task = VisualizerWidget.redrawTask
        // Removing before posting keeps at most one copy of the task queued on this handler.
        handler.removeCallbacks(task)
        handler.post(task)
      }
    }
  }

  /**
   * From API 31 the bitmap is converted with asShared into an immutable bitmap backed by shared
   * memory, while earlier versions return the input unchanged.
   */
  fun shareable(bitmap: Bitmap): Bitmap {
    var result = bitmap
    if (Build.VERSION.SDK_INT >= 31) {
      result = result.asShared()
    }
    return result
  }

  // One dp of slack absorbs the launcher's rounding.
  fun fitsExpanded(width: Float, height: Float): Boolean {
    val slack = 1f
    val paddedWidth = width + slack
    // There are two breakpoints, 260 by 200 dp and 220 by 260 dp, so with the slack 259.5 by 199.2
    // counts as 260.5 by 200.2 and fits.
    return paddedWidth >= 260.0f && height + slack >= 200.0f || paddedWidth >= 220.0f && height + slack >= 260.0f
  }
}
