package app.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import tags.TagCollector
import processing.PcmProcessorFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Locale
import kotlin.math.log10

object ReplayGainHelper {
  val TAG_KEYS: Set<String> = setOf(
    "REPLAYGAIN_TRACK_GAIN", "REPLAYGAIN_TRACK_PEAK", "REPLAYGAIN_ALBUM_GAIN", "REPLAYGAIN_ALBUM_PEAK", "R128_TRACK_GAIN", "R128_ALBUM_GAIN",
  )
  @Volatile
  var mode: Int = 0
  @Volatile
  var preferAlbum: Boolean = false
  @Volatile
  var updatedAt: Long = 0L
  @JvmField @Volatile
  var appContext: Context? = null
  val cache: BoundedLruMap = BoundedLruMap(8, 0.75f, true, 0)
  val tagExecutor = lazy(PcmProcessorFactory<java.util.concurrent.Executor>(11))

  fun cachedEntry(uri: String): TrackGainSample? {
    synchronized(cache) {
      val entry = cache.get(uri) as TrackGainSample?
      // Entries older than five minutes count as missing.
      return if (entry == null || SystemClock.elapsedRealtime() - entry.timestamp >= 300000L) null else entry
    }
  }

  fun loadReplayGain(context: Context?, uri: String): ReplayGainValues? {
    val cached = cachedEntry(uri)
    // A fresh entry is returned even when its gains are null, so a source that had no tags or
    // failed to open is not read again until the entry expires.
    if (cached != null) {
      return cached.gains
    }
    var result: ReplayGainValues? = null
    try {
      val input = openInputStream(context, uri)
      if (input != null) {
        result = input.use { stream ->
          val collector = TagCollector(ReplayGainHelper::wanted)
          // The collector keeps only the keys that wanted accepts; the list passed in is a scratch
          // argument whose contents are then discarded.
          LyricsExtractor.readLyricsFromFile(stream, ArrayList(), collector)
          parseReplayGain(collector.tags)
        }
      }
    } catch (e: Throwable) {
      // Unreadable sources are cached without gain data.
    }
    synchronized(cache) {
      cache.put(uri, TrackGainSample(result, SystemClock.elapsedRealtime()))
    }
    return result
  }

  fun computeGain(values: ReplayGainValues?): Double {
    val mode = this.mode
    val preferAlbum = this.preferAlbum
    if (mode == 0 || values == null) {
      return 0.0
    }
    val trackPeak = values.trackPeak
    val albumPeak = values.albumPeak
    val trackGain = values.trackGain
    val albumGain = values.albumGain
    // When preferAlbum is set, album values are preferred and track values are the fallback.
    val rawGain = if (preferAlbum) firstNotNaN(albumGain, trackGain) else firstNotNaN(trackGain, albumGain)
    val peakVal = if (preferAlbum) firstNotNaN(albumPeak, trackPeak) else firstNotNaN(trackPeak, albumPeak)
    // A linear peak becomes headroom in dB: a peak of 0.5 gives -20·log10(0.5) ≈ 6.02 dB.
    var peak = if (peakVal.isNaN()) Double.NaN else -20.0 * log10(peakVal)
    // Take a gain of +8 dB with a peak of 0.5. Mode 1 uses the tagged gain, giving 8. Mode 2 caps
    // it at the headroom, giving 6.02. Mode 3 uses only negative headroom (a peak above 1.0), so
    // it gives 0 here.
    val gain = when (mode) {
      1 -> firstNotNaN(rawGain, 0.0)
      2 -> {
        val g = firstNotNaN(rawGain, 0.0)
        if (peak.isNaN()) g else Math.min(g, peak)
      }
      3 -> if (peak.isNaN() || peak >= 0.0) 0.0 else peak
      else -> 0.0
    }
    // Any result that is not finite falls back to 0 dB.
    return if (java.lang.Double.isFinite(gain)) gain else 0.0
  }

  fun firstNotNaN(a: Double, b: Double): Double {
    return if (a.isNaN()) b else a
  }

  fun isLocalUri(uri: String): Boolean {
    return uri.startsWith("content://", false) || uri.startsWith("file://", false) || uri.startsWith("/", false)
  }

  fun wanted(key: String): Boolean {
    return TAG_KEYS.contains(key.trim().uppercase(Locale.US))
  }

  @Throws(FileNotFoundException::class)
  fun openInputStream(context: Context?, uri: String): FileInputStream? {
    if (uri.startsWith("content://", false)) {
      val pfd = context!!.getContentResolver().openFileDescriptor(Uri.parse(uri), "r")
      return if (pfd != null) ParcelFileDescriptor.AutoCloseInputStream(pfd) else null
    } else {
      if (uri.startsWith("file://", false)) {
        return FileInputStream(filePath(uri))
      }
      // Other schemes, such as http, give null, so those sources get no gain.
      return if (uri.startsWith("/", false)) FileInputStream(uri) else null
    }
  }

  /** The path of a file:// [uri]: its escapes decoded, unless the path names a file as it stands. */
  fun filePath(uri: String): String = uri.removePrefix("file://").let { if (File(it).exists()) it else Uri.decode(it) }

  fun parseReplayGain(tags: Map<String, String>): ReplayGainValues? {
    if (tags.isEmpty()) {
      return null
    }
    val upperCased = HashMap<String, String>()
    for ((key, value) in tags) {
      // Keys are trimmed and upper-cased so that lookups ignore case and stray spaces. If two keys
      // collide, the later one in iteration order wins.
      upperCased.put(key.trim().uppercase(Locale.US), value)
    }
    val trackGain = readGainTag("REPLAYGAIN_TRACK_GAIN", "R128_TRACK_GAIN", upperCased)
    var trackPeak = readTagValue("REPLAYGAIN_TRACK_PEAK", upperCased)
    // Peaks outside (0, 64] count as absent.
    if (trackPeak.isNaN() || trackPeak.toDouble() <= 0.0 || trackPeak.toDouble() > 64.0) {
      trackPeak = Double.NaN
    }
    val albumGain = readGainTag("REPLAYGAIN_ALBUM_GAIN", "R128_ALBUM_GAIN", upperCased)
    var albumPeak = readTagValue("REPLAYGAIN_ALBUM_PEAK", upperCased)
    if (albumPeak.isNaN() || albumPeak.toDouble() <= 0.0 || albumPeak.toDouble() > 64.0) {
      albumPeak = Double.NaN
    }
    val values = ReplayGainValues(trackGain, trackPeak, albumGain, albumPeak)
    // Returns null only when all four values are absent.
    return if (trackGain.isNaN() && trackPeak.isNaN() && albumGain.isNaN() && albumPeak.isNaN()) null else values
  }

  fun readGainTag(dbKey: String, r128Key: String, upper: HashMap<String, String>): Double {
    val db = readTagValue(dbKey, upper)
    if (!db.isNaN()) {
      // A ReplayGain dB tag takes precedence; outside ±60 dB it counts as absent and the R128 tag
      // is not tried.
      return if (db.toDouble() >= -60.0 && db.toDouble() <= 60.0) db else Double.NaN
    }
    val r128 = readTagValue(r128Key, upper)
    // The allowed range is a signed 16-bit value; for example, -1280 gives -1280/256 + 5 = 0 dB.
    if (r128.isNaN() || r128.toDouble() < -32768.0 || r128.toDouble() > 32767.0) {
      return Double.NaN
    }
    // R128 gains are Q7.8 fixed point; +5 dB moves them to the ReplayGain reference level.
    return r128.toDouble() / 256.0 + 5.0
  }

  fun readTagValue(key: String, upper: HashMap<String, String>): Double {
    val raw = upper.get(key) ?: return Double.NaN
    val str = raw.trim().replace(',', '.')
    var end = -1
    // The scan stops at the first character that cannot be part of a number. For example, "-6,50
    // dB" becomes "-6.50 dB", the scan stops at the space and the result is -6.5.
    for (i in 0 until str.length) {
      val c = str[i]
      if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+') {
        end = i
        break
      }
    }
    val trimmed = if (end >= 0) str.substring(0, end) else str
    // A prefix that still does not parse, such as "--3" or an empty string, gives NaN.
    return trimmed.toDoubleOrNull() ?: Double.NaN
  }
}
