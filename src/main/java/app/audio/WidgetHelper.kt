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
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import com.pridenex.PlayerWidgetProvider
import z1.a0_2
import java.io.File
import java.io.InputStream

object WidgetHelper {
  // ASF GUIDs store their first three fields little-endian.
  fun guidBytes(text: String): ByteArray {
    val hex = text.replace("-", "")
    // Each output byte comes from two hex digits, high nibble first, after the dashes are dropped,
    // so the text must hold 32 hex digits.
    val raw = ByteArray(16) { ((Character.digit(hex[it * 2], 16) shl 4) or Character.digit(hex[it * 2 + 1], 16)).toByte() }
    fun swap(a: Int, b: Int) { val t = raw[a]; raw[a] = raw[b]; raw[b] = t }
    // Reversing bytes 0..3 and swapping bytes 4/5 and 6/7 turns text order into on-disk order:
    // text starting "00112233-4455-6677" yields bytes 33 22 11 00 55 44 77 66, and the last eight
    // bytes stay as written.
    swap(0, 3); swap(1, 2); swap(4, 5); swap(6, 7)
    return raw
  }

  /**
   * Each byte is masked to 0..255 before combining, so bytes 0x34, 0xFF read as 0xFF34 rather than
   * a negative value.
   */
  fun readLe16(bytes: ByteArray, offset: Int): Int = (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)
  /**
   * Wider values are built from two halves, with the low half at the lower offset, and readLe32
   * results always fall in 0..0xFFFFFFFF.
   */
  fun readLe32(bytes: ByteArray, offset: Int): Long = (readLe16(bytes, offset).toLong() and 0xffff) or (readLe16(bytes, offset + 2).toLong() shl 16)
  fun readLe64(bytes: ByteArray, offset: Int): Long = (readLe32(bytes, offset) and 0xffffffffL) or (readLe32(bytes, offset + 4) shl 32)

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
      Logger.log("MixerHold", "could not create the keep-alive track: ${error.javaClass.simpleName}: ${error.message}")
      return
    }
    // A track that builds but is not initialised is released here, so no native resources are kept
    // on this failure path.
    if (createdTrack.state != android.media.AudioTrack.STATE_INITIALIZED) {
      createdTrack.release()
      Logger.log("MixerHold", "the keep-alive track did not initialise")
      return
    }
    // Only a track that started playing is published to the fields, and every failure path
    // releases the track first.
    runCatching { createdTrack.play() }.getOrElse { error ->
      createdTrack.release()
      Logger.log("MixerHold", "the keep-alive track did not start: ${error.message}")
      return
    }
    // The fields are set before the thread starts because the loop's first check compares
    // keepAliveTrack with its own track and would otherwise exit at once.
    keepAliveTrack = createdTrack
    keepAliveActive = true
    val thread = Thread({
      // Feeds silence until this track is released.
      val silence = ByteArray(3840)
      // The identity check stops an old thread once a newer track replaces this one, even though
      // keepAliveActive is true again.
      while (keepAliveActive && keepAliveTrack === createdTrack) {
        // A negative write result ends the loop.
        if (createdTrack.write(silence, 0, silence.size) < 0) break
      }
    }, "PrideNexMixerHold")
    // As a daemon, this thread does not keep the process alive.
    thread.isDaemon = true
    keepAliveThread = thread
    thread.start()
    Logger.log("MixerHold", "holding the output: a silent track keeps it at the requested rate between tracks and through pauses")
  }

  @Synchronized
  fun releaseMixerHold(reason: String) {
    // When nothing is held, nothing is logged.
    if (keepAliveTrack == null) return
    stopTrack()
    Logger.log("MixerHold", "released ($reason)")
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
          val options = manager?.getAppWidgetOptions(id)
          "$id: ${options?.getInt("appWidgetMinWidth")}x${options?.getInt("appWidgetMinHeight")}"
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
  fun buildViews(context: Context, layout: Int, artwork: a0_2<Bitmap, Bitmap>?, expanded: Boolean): RemoteViews {
    val prefs = context.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE)
    val hasTrack = prefs.getBoolean("hasTrack", false)
    val isPlaying = prefs.getBoolean("isPlaying", false)
    // Opacity is clamped to 0..100 and scaled to alpha 0..255, so 60 gives 60 * 255 / 100 = 153.
    val opacity = prefs.getInt("opacity", 100).coerceIn(0, 100)
    val views = RemoteViews(context.packageName, layout)
    views.setInt(2131362363, "setImageAlpha", opacity * 255 / 100)
    // Colors come from "color_<key>" strings, and a missing or unparseable value falls back to
    // white.
    val color: (String) -> Int = { key ->
      runCatching { Color.parseColor(prefs.getString("color_$key", null)) }.getOrDefault(Color.WHITE)
    }
    val textColor = color("text")
    views.setInt(2131362363, "setColorFilter", color("background"))
    views.setTextColor(2131362370, textColor)
    views.setTextColor(2131362361, color("textSecondary"))
    views.setInt(2131362368, "setColorFilter", textColor)
    views.setInt(2131362366, "setColorFilter", textColor)
    // Without a track, the two text views show fixed string resources instead of a stale title and
    // artist.
    if (hasTrack) {
      views.setTextViewText(2131362370, prefs.getString("title", "") ?: "")
      views.setTextViewText(2131362361, prefs.getString("artist", "") ?: "")
    } else {
      views.setTextViewText(2131362370, context.getString(2131886109))
      views.setTextViewText(2131362361, context.getString(2131886401))
    }
    // Layout 2131558544 and the other layouts take different bitmaps from the artwork pair, and
    // with null artwork each uses its own drawable.
    if (layout == 2131558544) {
      if (artwork != null) {
        views.setImageViewBitmap(2131362362, artwork.n)
      } else {
        views.setImageViewResource(2131362362, 2131231136)
      }
    } else if (artwork != null) {
      // Real artwork fills the view edge to edge, so any background and padding left by an earlier
      // placeholder build are cleared.
      views.setImageViewBitmap(2131362362, artwork.o)
      views.setInt(2131362362, "setBackgroundResource", 0)
      views.setViewPadding(2131362362, 0, 0, 0, 0)
    } else {
      views.setImageViewResource(2131362362, 2131230965)
      views.setInt(2131362362, "setBackgroundResource", 2131231134)
      // Placeholder padding is 9, 8 or 12 dp depending on the layout, converted to pixels: 12 dp
      // at density 2.75 gives 33 px.
      val padding = ((if (layout == 2131558543) 9 else if (layout == 2131558545) 8 else 12)
        * context.resources.displayMetrics.density).toInt()
      views.setViewPadding(2131362362, padding, padding, padding, padding)
    }
    // Only these two layouts carry the lyric and visualizer views, so the others skip this block.
    if (layout == 2131558544 || layout == 2131558542) {
      val accent = color("accent")
      val lyric = prefs.getString("lyric", "") ?: ""
      // The lyric line needs an expanded size, non-empty text, a track and the showLyrics setting;
      // otherwise it is hidden and its text emptied.
      val showLyric = expanded && lyric.isNotEmpty() && prefs.getBoolean("hasTrack", false) &&
        prefs.getBoolean("showLyrics", false)
      views.setViewVisibility(2131362365, if (showLyric) View.VISIBLE else View.GONE)
      views.setTextViewText(2131362365, if (showLyric) lyric else "")
      views.setTextColor(2131362365, accent)
      val showVisualizer = expanded && hasTrack && prefs.getBoolean("showVisualizer", false)
      views.setViewVisibility(2131362371, if (showVisualizer) View.VISIBLE else View.GONE)
      if (showVisualizer) {
        // The visualizer view gets a bitmap rendered once from 24 zero levels and kept as
        // idleBitmap, then tinted with the accent color on each build.
        val bars = synchronized(WidgetVisualizer) {
          WidgetVisualizer.idleBitmap ?: WidgetVisualizer.renderBars(FloatArray(24)).also { WidgetVisualizer.idleBitmap = it }
        }
        views.setImageViewBitmap(2131362371, bars)
        views.setInt(2131362371, "setColorFilter", accent)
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
    views.setImageViewBitmap(2131362367, playButton)
    // Background and padding are cleared so the drawn circle alone fills the button.
    views.setInt(2131362367, "setBackgroundResource", 0)
    views.setViewPadding(2131362367, 0, 0, 0, 0)
    // Each transport control broadcasts its own action to PlayerWidgetProvider.
    views.setOnClickPendingIntent(2131362367, broadcastIntent(context, "com.pridenex.widget.PLAY_PAUSE"))
    views.setOnClickPendingIntent(2131362366, broadcastIntent(context, "com.pridenex.widget.NEXT"))
    views.setOnClickPendingIntent(2131362368, broadcastIntent(context, "com.pridenex.widget.PREVIOUS"))
    // Tapping the artwork, title or artist opens the app's launch activity, and when the package
    // has no launch intent these views get no click action.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (launchIntent != null) {
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      val activity = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
      views.setOnClickPendingIntent(2131362362, activity)
      views.setOnClickPendingIntent(2131362370, activity)
      views.setOnClickPendingIntent(2131362361, activity)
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
  fun loadArtwork(context: Context): a0_2<Bitmap, Bitmap>? {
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
      var prepared: a0_2<Bitmap, Bitmap>? = null
      try {
        // A URI that cannot be read or decoded falls back to artwork generated from the title and
        // artist, the same as having no URI.
        val decoded = if (!artworkUri.isNullOrEmpty()) decodeArtwork(context, artworkUri) else null
        prepared = if (decoded == null) {
          a0_2(
            shareable(roundedSquare(ArtworkGenerator.generate(title, 480, artist, false), 480, 0.04f)),
            shareable(roundedSquare(ArtworkGenerator.generate(title, 160, artist, true), 160, 0.12f)),
          )
        } else {
          // Each bitmap is downscaled by halving before cropping, and the corner fractions 0.04 of
          // 480 and 0.12 of 160 both give a 19.2 px radius.
          a0_2(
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
    val icon = context.getDrawable(if (playing) 2131230966 else 2131230967)?.mutate()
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
    // The checks run in order, so width decides first. A 180 dp width gives 2131558545; 250 by 300
    // gives 2131558544; 300 by 100 gives 2131558543; 300 by 180, or no reported size, gives
    // 2131558542. Zero means not reported and never falls in the ranges starting at 1.
    val minWidth = options?.getInt("appWidgetMinWidth", 0) ?: 0
    val minHeight = options?.getInt("appWidgetMinHeight", 0) ?: 0
    if (minWidth in 1 until 200) return 2131558545
    if (minHeight >= 260 && (minWidth == 0 || minWidth >= 220)) return 2131558544
    if (minHeight in 1 until 120 || minWidth in 1 until 260) return 2131558543
    return 2131558542
  }

  fun isExpanded(options: Bundle?): Boolean {
    val layout = layoutFor(options)
    val minHeight = options?.getInt("appWidgetMinHeight", 0) ?: 0
    // && binds tighter than ||, so this is 2131558544, or 2131558542 with at least 200 dp of
    // height.
    return layout == 2131558544 || layout == 2131558542 && minHeight >= 200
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
   * Reads the whole ASF file into memory and validates its header before returning a demuxer set
   * up with packet geometry and stream info, throwing AsfException on every structural failure.
   */
  fun parseAsf(openStream: () -> InputStream?, size: Long): AsfDemuxer {
    val bytes = openStream()?.use { input ->
      if (size in 1..(128L shl 20)) {
        val buffer = ByteArray(size.toInt())
        var offset = 0
        while (offset < buffer.size) {
          val read = input.read(buffer, offset, buffer.size - offset)
          if (read <= 0) break
          offset += read
        }
        if (offset == buffer.size) buffer else buffer.copyOf(offset)
      } else {
        input.readBytes()
      }
    } ?: throw AsfException("cannot open file")
    if (bytes.size < 64) throw AsfException("file too small to be ASF")

    // Random access over the in-memory bytes returns -1 past the end and otherwise copies the
    // smallest of the request, the bytes remaining and the buffer length.
    val source = RandomAccessBytes { position, buffer, length ->
      if (position >= bytes.size) -1
      else {
        val copied = minOf(length, bytes.size - position.toInt(), buffer.size)
        bytes.copyInto(buffer, 0, position.toInt(), position.toInt() + copied)
        copied
      }
    }
    val demuxer = AsfDemuxer(source)
    val head = ByteArray(30)
    var minPacketSize = 0L
    // The header object's first 30 bytes are its GUID, a 64-bit size at 16, an object count and
    // two reserved bytes, and the size also gives the offset of the next top-level object.
    if (source.readAt(0L, head, 30) < 30) throw AsfException("truncated header")
    if (!head.matchesGuidAt(AsfDemuxer.headerGuid, 0)) throw AsfException("not an ASF file")
    var objectStart = readLe64(head, 16)
    // The header size must cover those 30 bytes and fit inside the file before the header buffer
    // is allocated.
    if (objectStart < 30L || objectStart > bytes.size) throw AsfException("bad header size")
    val headerLength = objectStart.toInt()
    val header = ByteArray(headerLength)
    if (source.readAt(0L, header, headerLength) < headerLength) throw AsfException("truncated header body")

    var codecData = ByteArray(0)
    var byteRate = 0
    var broadcast = false
    var channels = 0
    var sampleRate = 0
    var formatTag = 0
    var blockAlign = 0
    var bitsPerSample = 0
    var maxPacketSize = 0L
    var filePacketCount = 0L
    var playDuration100ns = 0L
    var prerollMs = 0L
    var streamNumber = -1
    var offset = 30
    var isProtected = false
    // Walks the header's child objects, each starting with a 16-byte GUID and a 64-bit size. The
    // walk stops at the first object that is too small or runs past the header, so a damaged tail
    // is ignored rather than rejected.
    while (true) {
      val guidEnd = offset + 24
      if (guidEnd > headerLength) break
      val objectSize = readLe64(header, offset + 16)
      if (objectSize < 24L) break
      val objectEnd = offset + objectSize
      val headerLimit = headerLength.toLong()
      if (objectEnd > headerLimit) break
      if (header.matchesGuidAt(AsfDemuxer.filePropertiesGuid, offset)) {
        // The file properties object holds the packet count at 56, the play duration in 100 ns
        // units at 64, the preroll in ms at 80, flags at 88 (bit 0 marks broadcast), and the
        // minimum and maximum packet sizes at 92 and 96.
        filePacketCount = readLe64(header, offset + 56)
        playDuration100ns = readLe64(header, offset + 64)
        prerollMs = readLe64(header, offset + 80)
        broadcast = (readLe32(header, offset + 88) and 1L) != 0L
        minPacketSize = readLe32(header, offset + 92)
        maxPacketSize = readLe32(header, offset + 96)
      } else if (header.matchesGuidAt(AsfDemuxer.streamPropertiesGuid, offset)) {
        // Only the first audio stream is taken, and its stream type GUID directly follows the
        // object's own GUID and size.
        if (header.matchesGuidAt(AsfDemuxer.audioMediaGuid, guidEnd) && streamNumber < 0) {
          // The flags at 72 hold the stream number in their low seven bits and an encrypted bit at
          // 0x8000.
          val flags = readLe16(header, offset + 72)
          streamNumber = flags and 0x7f
          if ((flags and 0x8000) != 0) isProtected = true
          // The type-specific data at 78 is a WAVEFORMATEX: tag, channels, rate, byte rate, block
          // align, bits per sample and an extra-data size at 94, with the extra bytes from 96 kept
          // as codec data when they fit inside the header.
          val formatStart = offset + 78
          val formatEnd = offset + 96
          if (formatEnd <= headerLength) {
            formatTag = readLe16(header, formatStart)
            channels = readLe16(header, offset + 80)
            sampleRate = readLe32(header, offset + 82).toInt()
            byteRate = readLe32(header, offset + 86).toInt()
            blockAlign = readLe16(header, offset + 90)
            bitsPerSample = readLe16(header, offset + 92)
            val codecDataSize = readLe16(header, offset + 94)
            if (codecDataSize > 0) {
              val codecDataEnd = codecDataSize + formatEnd
              if (codecDataEnd <= headerLength) {
                codecData = header.copyOfRange(formatEnd, codecDataEnd)
              }
            }
          }
        }
      } else if (!header.matchesGuidAt(AsfDemuxer.contentEncryptionGuid, offset) &&
        !header.matchesGuidAt(AsfDemuxer.extendedContentEncryptionGuid, offset)) {
        // A header extension is searched for nested audio stream properties only while no audio
        // stream has been found.
        if (header.matchesGuidAt(AsfDemuxer.headerExtensionGuid, offset) && streamNumber < 0) {
          // Nested objects start after the extension's own 46-byte header.
          var inner = offset + 46
          // Nested objects are bounded by both the extension's end and the header's end.
          val innerLimit = minOf(objectEnd, headerLimit).toInt()
          while (true) {
            val innerGuidEnd = inner + 24
            if (innerGuidEnd > innerLimit) break
            val innerSize = readLe64(header, inner + 16)
            if (innerSize < 24L) break
            if (inner + innerSize > innerLimit) break
            if (header.matchesGuidAt(AsfDemuxer.streamPropertiesGuid, inner) &&
              header.matchesGuidAt(AsfDemuxer.audioMediaGuid, innerGuidEnd)) {
              // The nested stream properties object uses the same field offsets as a top-level
              // one.
              streamNumber = readLe16(header, inner + 72) and 0x7f
              val formatStart = inner + 78
              val formatEnd = inner + 96
              if (formatEnd <= headerLength) {
                formatTag = readLe16(header, formatStart)
                channels = readLe16(header, inner + 80)
                sampleRate = readLe32(header, inner + 82).toInt()
                byteRate = readLe32(header, inner + 86).toInt()
                blockAlign = readLe16(header, inner + 90)
                bitsPerSample = readLe16(header, inner + 92)
                val codecDataSize = readLe16(header, inner + 94)
                if (codecDataSize > 0) {
                  val codecDataEnd = codecDataSize + formatEnd
                  if (codecDataEnd <= headerLength) {
                    codecData = header.copyOfRange(formatEnd, codecDataEnd)
                  }
                }
              }
            }
            inner += innerSize.toInt()
          }
        }
      } else {
        // Either content encryption object marks the file as protected.
        isProtected = true
      }
      // objectSize is at least 24 here, so the walk always moves forward.
      offset += objectSize.toInt()
    }

    // Protection is checked only after the full walk, so a protected file fails even when its
    // audio stream was parsed.
    if (isProtected) throw AsfException("file is DRM protected")
    if (streamNumber < 0 || sampleRate <= 0 || channels <= 0) throw AsfException("no usable audio stream in ASF header")

    // Starting at the header's end, the search hops object by object, reading each 50-byte block
    // until the data object's GUID appears. It makes at most 16 hops, and a size below 24 stops
    // it.
    val blockBuffer = ByteArray(50)
    var attempts = 0
    var payloadStart = objectStart + 50
    while (payloadStart <= bytes.size) {
      if (attempts >= 16 || source.readAt(objectStart, blockBuffer, 50) < 50 ||
        blockBuffer.matchesGuidAt(AsfDemuxer.dataGuid, 0)) break
      val blockSize = readLe64(blockBuffer, 16)
      if (blockSize < 24L) break
      objectStart += blockSize
      payloadStart = objectStart + 50
      attempts++
    }
    // The data object's 50-byte header is a GUID, size, file id, packet count and two reserved
    // bytes, so packets begin at objectStart + 50.
    if (payloadStart > bytes.size || source.readAt(objectStart, blockBuffer, 50) < 50 ||
      !blockBuffer.matchesGuidAt(AsfDemuxer.dataGuid, 0)) throw AsfException("ASF data object not found")
    var dataObjectSize = readLe64(blockBuffer, 16)
    // A size of 50 or less, or one that runs past the file's end, is replaced by the bytes
    // actually remaining from the data object.
    if (dataObjectSize <= 50L || objectStart + dataObjectSize > bytes.size) dataObjectSize = bytes.size - objectStart

    val packetSize = minPacketSize.toInt()
    demuxer.packetSize = packetSize
    // Only fixed-size packets are accepted, meaning the minimum and maximum packet sizes from file
    // properties must match.
    if (packetSize <= 0 || minPacketSize != maxPacketSize) throw AsfException("variable-size ASF packets are not supported")
    demuxer.dataOffset = payloadStart
    val dataPayloadSize = dataObjectSize - 50
    // Broadcast files, or a missing or non-positive count, fall back to payload bytes divided by
    // packet size: 3,200,000 / 3200 = 1000 packets.
    demuxer.packetCount = if (broadcast || filePacketCount <= 0L) dataPayloadSize / packetSize else filePacketCount
    if (demuxer.packetCount <= 0L) demuxer.packetCount = dataPayloadSize / packetSize
    var durationSeconds = 0.0
    // Duration prefers play duration minus preroll, floored at zero: 2,000,000,000 units is 200 s,
    // less a 3000 ms preroll gives 197 s. Otherwise payload size is divided by byte rate, as in
    // 1,600,000 / 16,000 = 100 s, and with neither the duration stays 0.
    if (!broadcast && playDuration100ns > 0L) {
      durationSeconds = maxOf(0.0, playDuration100ns / 10_000_000.0 - prerollMs / 1000.0)
    } else if (byteRate > 0) {
      durationSeconds = dataPayloadSize.toDouble() / byteRate
    }

    demuxer.streamInfo = WmaStreamInfo(
      formatTag,
      channels,
      sampleRate,
      byteRate,
      blockAlign,
      bitsPerSample,
      codecData,
      streamNumber,
      durationSeconds,
      prerollMs,
    )
    Log.d("AsfDemuxer", "ASF: tag=0x${formatTag.toString(16)} ${sampleRate}Hz ${channels}ch blockAlign=$blockAlign csd=${codecData.size}B packets=${demuxer.packetCount} pkt=${demuxer.packetSize} preroll=${prerollMs}ms dur=${"%.2f".format(durationSeconds)}s")
    return demuxer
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
    WidgetVisualizer.refresh(context)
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
      val file = File(uri.removePrefix("file://")).takeIf { it.exists() }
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
        val frame = synchronized(WidgetVisualizer) { WidgetVisualizer.requestedFrame }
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
        synchronized(WidgetVisualizer) { WidgetVisualizer.drawnFrame = frame }
      }
    } catch (e: Exception) {
      // Any exception from the widget manager is logged, and the redraw is skipped.
      Log.w("PlayerWidget", "Widget redraw failed: " + e.message)
    }
  }

  // Size breakpoints in dp, matched by the launcher against the widget's current size.
  fun responsiveViews(context: Context, artwork: a0_2<Bitmap, Bitmap>?): RemoteViews {
    // Each entry is the smallest size at which its variant applies, mirroring layoutFor and
    // fitsExpanded: 260 by 200 switches 2131558542 to expanded, and 220 by 260 selects 2131558544.
    // All five builds run on every redraw and share the same artwork and cached play button.
    return RemoteViews(mapOf(
      SizeF(1.0f, 1.0f) to buildViews(context, 2131558545, artwork, false),
      SizeF(200.0f, 1.0f) to buildViews(context, 2131558543, artwork, false),
      SizeF(260.0f, 120.0f) to buildViews(context, 2131558542, artwork, false),
      SizeF(260.0f, 200.0f) to buildViews(context, 2131558542, artwork, true),
      SizeF(220.0f, 260.0f) to buildViews(context, 2131558544, artwork, true),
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
      val scheduled = synchronized(WidgetVisualizer) {
        WidgetVisualizer.appContext = context.applicationContext
        WidgetVisualizer.requestedFrame++
        WidgetVisualizer.frameScheduled
      }
      if (!scheduled) {
        val handler = WidgetVisualizer.handler()
        val task = WidgetVisualizer.redrawTask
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

  fun ByteArray.matchesGuidAt(expected: ByteArray, index: Int): Boolean {
    // An index that would run past the array returns false instead of throwing, so the header
    // walks can probe near their limits.
    if (index < 0 || index + 16 > size) return false
    for (i in 0 until 16) if (this[index + i] != expected[i]) return false
    return true
  }
}
