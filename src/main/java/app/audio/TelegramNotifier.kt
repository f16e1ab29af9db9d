package app.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.pridenex.R
import com.pridenex.TelegramCheckService
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Notify when a Telegram channel has posted new music.

object TelegramNotifier {

  const val PREFS = "pridenex_telegram_notify"
  const val JOB_ID = 7301
  const val NOTIFICATION_ID = 7302

  // While true, no notifications are sent.
  @Volatile
  var suppressed = false

  // Checks the watched chats for new music, through the relay if one is set, else through the Bot API.
  fun checkForNewMusic(context: Context) {
    
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    
    if (!prefs.getBoolean("enabled", false)) {
      return
    }

    if (suppressed) {
      return
    }

    val token = prefs.getString("token", null) ?: return
    
    val cfgRelay = prefs.getString("relayBase", null)
    
    // Chats being watched: id to title.
    val want = mutableMapOf<Long, String>()
    val chats = JSONArray(prefs.getString("chats", "[]"))
    for (i in 0 until chats.length()) {
      // If an id appears twice, the later title wins.
      chats.getJSONObject(i).let { want[it.getLong("id")] = it.optString("title") }
    }
    
    if (want.isEmpty()) {
      return
    }

    // Debug switch: shows a test notification with the first chat's title.
    if (getSystemProperty("debug.pridenex.tgnew") == "1") {
      val tpl = prefs.getString("textOne", null) ?: "New music in {{title}}"
      // first() cannot fail because want was checked to be non-empty. This returns before any
      // request, so no count or offset changes.
      val text = tpl.replace("{{title}}", want.values.first())
      AudioReport.log("Telegram","test notification (debug.pridenex.tgnew)")
      showNotification(context, prefs.getString("channelName", null) ?: "New Telegram music", text)
      return
    }
    

    if (!cfgRelay.isNullOrEmpty()) {

      val relayPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    
      // Without stored credentials, no request is made.
      val r = AudioSupport.loadTelegramCredentials(context) ?: return

      // Ask the relay only for per-chat post counts since the saved cursors.
      val relayCursors = try { JSONObject(relayPrefs.getString("relayCursors", null) ?: "{}") } catch (_: Throwable) { JSONObject() }
      
      val cursors = JSONObject()
      
      for (k in want.keys) {
        // A chat with no saved cursor is asked about from 0.
        cursors.put(k.toString(), relayCursors.optLong(k.toString(), 0))
      }
      
      val reqBody = JSONObject().put("cursors", cursors).put("count_only", true)
      
      var httpCode = 0
      
      // responseBody holds the relay's response body. httpCode keeps the status even when the body is
      // null, and stays 0 if no response arrived at all.
      val responseBody = postJson(cfgRelay + "/sync", reqBody.toString(),"Bearer ${r.first}:${r.second}",  { v -> httpCode = v })
      
      if (responseBody == null) {
        AudioReport.log("Telegram", "the check for new music got no answer from the relay (HTTP ${httpCode})")
        return
      }

      val new = JSONObject(responseBody).optJSONObject("new") ?: return
      val told = try { JSONObject(relayPrefs.getString("toldCounts", null) ?: "{}") } catch (e: Throwable) { JSONObject()}
      val newCounts = JSONObject()
      val withNew = mutableSetOf<Long>()

      for (k in want.keys) {

        val after = new.optInt(k.toString(), 0)
        // Only watched chats are written, so counts for chats no longer watched are dropped.
        newCounts.put(k.toString(), after)
        // A chat missing from the answer counts as 0, so its saved count drops to 0 and any later
        // post counts as new again.
        if (after > told.optInt(k.toString(), 0)) withNew.add(k)
      }
      // Saves the new counts; only chats whose count grew are notified.

      relayPrefs.edit().putString("toldCounts", newCounts.toString()).apply()
      Log.i("PrideNexTelegram", "relay check: ${want.size} channels asked about, ${withNew.size} with more posts than last time")
      notifyNewMusic(context, want, withNew)
      return
    }
    
    
    
    // Bot API: fetch the updates from messages and channel posts.
    val body = JSONObject()
      .put("timeout", 0)
      .put("limit", 100)
      .put(
        "allowed_updates",
        JSONArray(listOf("message", "channel_post"))
      )
    // Starts after the saved offset, if there is one.
    val offset = prefs.getLong("offset", 0)
    // 0 means no offset is saved. The field is then left out, so the Bot API starts from its
    // earliest unconfirmed update.
    if (offset > 0) body.put("offset", offset)

    // The Bot API's base address is a setting ("botApiBase"), by default Telegram's own.
    val apiBase = prefs.getString("botApiBase", null) ?: "https://api.telegram.org"
    val raw = postJson("$apiBase/bot$token/getUpdates", body.toString())

    if (raw == null) {
      return
    }
    
    val result = JSONObject(raw)
    
    if (!result.optBoolean("ok")) {
      return
    }
    
    val updates = result.optJSONArray("result") ?: return
    
    val told = prefs.getLong("told", 0)
    
    var newest = told
    
    val withNew = mutableSetOf<Long>()
    
    for (i in 0 until updates.length()) {

      val update = updates.getJSONObject(i)
      val updateId = update.optLong("update_id")
      // The newest id is taken from every update, including those skipped below, so updates from
      // unwatched chats or without audio are not looked at again on the next check.
      if (updateId > newest) newest = updateId
      // Only updates newer than the last one seen.
      if (updateId <= told) continue
      // When an update has both, message wins over channel_post.
      val msg = update.optJSONObject("message") ?: update.optJSONObject("channel_post") ?: continue
      val chatId = msg.optJSONObject("chat")?.optLong("id") ?: continue

      if (chatId !in want) continue
      if (!isAudioMessage(msg)) continue
      withNew.add(chatId)
    }

    // Remember the newest update seen.
    if (newest != told) prefs.edit().putLong("told", newest).apply()

    notifyNewMusic(context, want, withNew)
  }

  // One notification: naming the chat when only one has new music, else the general text.
  fun notifyNewMusic(context: Context, want: Map<Long, String>, withNew: Set<Long>) {
    if (withNew.isEmpty()) return

    if (suppressed) {
      return
    }

    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    AudioReport.log("Telegram","new music in ${withNew.size} of the channels: a notification")
    val text = if (withNew.size == 1) {
      val tpl = prefs.getString("textOne", null) ?: "New music in {{title}}"
      tpl.replace("{{title}}", want[withNew.first()] ?: "")
    } else
      prefs.getString("textSeveral", null) ?: "New music in your Telegram channels"
    showNotification(context, prefs.getString("channelName", null) ?: "New Telegram music", text)
  }

  // File extensions counted as music.
  val AUDIO_EXT = setOf(
    "mp3", "flac", "wav", "aac", "m4a", "ogg", "opus", "wma", "aiff", "aif", "ape", "wv", "dsf", "dff", "alac",
  )

  private fun isAudioMessage(msg: JSONObject): Boolean {
    if (msg.has("audio")) return true
    val doc = msg.optJSONObject("document") ?: return false
    val mime = doc.optString("mime_type")
    if (mime.startsWith("audio/")) return true
    // Otherwise the file name's extension decides.
    val name = doc.optString("file_name")
    val dot = name.lastIndexOf('.')
    if (dot < 0) return false
    // Only the text after the last dot counts, case-insensitive: "a.tar.FLAC" gives "flac".
    return name.substring(dot + 1).lowercase() in AUDIO_EXT
  }

  // Shows the notification; tapping it opens the app.
  fun showNotification(context: Context, title: String, text: String){
    
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    
    if (!nm.areNotificationsEnabled()) return
    
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is required
    // from Android 12.
    val openApp = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    val builder = when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
        ApiWrappers.noOp()
        nm.createNotificationChannel(ApiWrappers.createMusicChannel(title))
        ApiWrappers.createTelegramMusicBuilder(context)
      }
      else -> Notification.Builder(context)
    }
    
    // The shown title is always "PrideNex". The title argument only names the channel on Android O
    // and later.
    val notification = builder.setSmallIcon(R.drawable.is_online).setContentTitle("PrideNex").setContentText(text).setContentIntent(openApp).setAutoCancel(true).build()
    
    
    // The fixed id makes each new notification replace the last one instead of stacking.
    // cancelNotification removes it by the same id.
    try { nm.notify(NOTIFICATION_ID, notification) } catch (e: Throwable) {}
  }

  fun cancelNotification(context: Context) {
    try { (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFICATION_ID) } catch (e: Throwable) {}
  }

  // POSTs JSON and returns the body on HTTP 200, else null. codeOut receives the HTTP status code.
  fun postJson(url: String, body: String, authorization: String? = null, codeOut: ((Int) -> Unit)? = null): String? {
    var connection: HttpURLConnection? = null
    return try {
      connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        // 10 s to connect and 15 s to read. A timeout ends in the catch and returns null.
        connectTimeout = 10000
        readTimeout = 15000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        if (authorization != null) {setRequestProperty("Authorization", authorization)}
      }
      connection.outputStream.use { it.write(body.toByteArray()) }
      val code = connection.responseCode
      codeOut?.invoke(code)
      // Any status other than 200, including other 2xx codes, gives null.
      if (code == 200) connection.inputStream.bufferedReader().use { it.readText() } else null
    } catch (e: Throwable) { null
    } finally { try { connection?.disconnect() } catch (e: Throwable) {} }
  }

  

  // Saves the settings and schedules (or cancels) the periodic check.
  fun saveSettings(context: Context, config: ReadableMap) {

    val enabled = config.hasKey("enabled") && config.getBoolean("enabled")
    val token = if (config.hasKey("token")) config.getString("token") else null
    
    val chats = JSONArray()
    
    if (config.hasKey("chats")) {
      config.getArray("chats")?.let { ids ->
        for (i in 0 until ids.size()) {
          val c = ids.getMap(i) ?: continue
          // Numbers arrive from the bridge as Double, so toLong drops any fraction.
          chats.put(JSONObject().put("id", c.getDouble("id").toLong()).put("title", c.getString("title") ?: ""))
        }
      }
    }
    
    // Active only with a token and at least one chat.
    val canRelay = enabled && !token.isNullOrEmpty() &&  chats.length() > 0
    val relayBase   = if (canRelay && config.hasKey("relayBase")    && !config.isNull("relayBase"))    config.getString("relayBase")    else null
    val relayCursors = if (canRelay && config.hasKey("relayCursors") && !config.isNull("relayCursors")) config.getString("relayCursors") else null
   
    val prev = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    
    val editor = prev.edit()
    // Changed relay cursors make the saved counts stale.
    if (relayCursors != prev.getString("relayCursors", null)) editor.remove("toldCounts")
    editor
      .putString("relayBase", relayBase)
      .putString("relayCursors", relayCursors)
      .putBoolean("enabled", canRelay)
      .putString("token", if (canRelay) token else null)
      .putLong("offset", if (config.hasKey("offset")) config.getDouble("offset").toLong() else 0)
      .putString("chats", chats.toString())
      .putString("channelName", if (config.hasKey("channelName")) config.getString("channelName") else null)
      .putString("textOne", if (config.hasKey("textOne")) config.getString("textOne") else null)
      .putString("textSeveral", if (config.hasKey("textSeveral")) config.getString("textSeveral") else null)
      .apply()

    val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
    
    if (!canRelay) {
      js.cancel(JOB_ID)
      return
    }
    
    // Already scheduled.
    if (js.allPendingJobs.any { it.id == JOB_ID }) return  
   
    // Runs every 60 * 60 * 1000 = 3,600,000 ms (one hour) with any network, and is persisted
    // across reboots.
    val job = JobInfo.Builder(JOB_ID, ComponentName(context, TelegramCheckService::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(60 * 60 * 1000L).setPersisted(true).build()
    
    try {
      js.schedule(job)
    } catch (e: Throwable) {
      AudioReport.log("Telegram", "could not schedule the check for new music: $e")
    }
  }
  
  // Reads an Android system property; empty on failure.
  fun getSystemProperty(name: String): String {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("getprop", name))
            // trim removes getprop's trailing newline. A property that is not set yields "".
            process.inputStream.bufferedReader().use { it.readText().trim() }.also { process.waitFor() }
        } catch (e: Throwable) { "" }
    }
  
}
