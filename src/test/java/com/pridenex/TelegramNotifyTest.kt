/*
 * Robolectric tests for TelegramNotifyModule against a local TelegramServer. configure stores the
 * settings and schedules a periodic job. runJob plays JobScheduler's part: it builds the job's
 * service, starts it with hand-made JobParameters and polls until the job reports finished. The
 * first test follows the Bot API path: getUpdates, a notification only for new audio in watched
 * chats, the "told" cursor, clear and turning off. The second follows the relay path, which sends
 * nothing without an install identity and is refused until the server allows that identity.
 */
package com.pridenex

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.audio.TelegramNotifier
import app.stubs.TelegramServer
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/** Telegram new-music alerts (settings, the hourly job, the notification) and the relay identity, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class TelegramNotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = TelegramNotifyModule(Rn.context())
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val jobs = app.getSystemService(JobScheduler::class.java)!!
    private val prefs = app.getSharedPreferences(TelegramNotifier.PREFS, Context.MODE_PRIVATE)
    private val launcher = ComponentName(app, MainActivity::class.java)
    /**
     * Made fresh in setUp so each test starts with no posts and no recorded requests.
     */
    private lateinit var server: TelegramServer

    @Before
    fun setUp() {
        server = TelegramServer(TOKEN)
    }

    @After
    fun tearDown() = server.close()

    private fun config(vararg extra: Pair<String, Any>): ReadableMap = JavaOnlyMap().apply {
        putBoolean("enabled", true)
        putString("token", TOKEN)
        putArray("chats", JavaOnlyArray.of(JavaOnlyMap.of("id", JAZZ.toDouble(), "title", "Jazz"),
            JavaOnlyMap.of("id", ROCK.toDouble(), "title", "Rock")))
        putString("channelName", "New music")
        putString("textOne", "New music in {{title}}")
        putString("textSeveral", "New music in your channels")
        // Extras are strings or numbers; numbers go in as doubles, as the bridge carries
        // JavaScript numbers.
        for ((k, v) in extra) if (v is String) putString(k, v) else putDouble(k, (v as Number).toDouble())
    }

    /**
     * A message with an audio attachment, the kind that counts as new music.
     */
    private fun audio() = JSONObject().put("audio", JSONObject().put("file_name", "a.mp3"))

    /** Starts the scheduled job's service as JobScheduler does, and waits until it reports the job finished. */
    private fun runJob() {
        val info = jobs.getPendingJob(TelegramNotifier.JOB_ID)!!
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
        // The JobParameters constructor with the most parameters is taken by reflection and filled
        // by parameter type.
        val ctor = JobParameters::class.java.constructors.maxBy { it.parameterCount }
        var id: Int? = info.id // the first int is the job id
        // The first Int gets the job id, later Ints 0, Booleans false, anything else null; (Int,
        // Bundle, Int, Boolean) would become (JOB_ID, null, 0, false).
        val args = ctor.parameterTypes.map {
            when (it) { Int::class.java -> (id ?: 0).also { id = null }; Boolean::class.java -> false; else -> null }
        }
        // true means the work goes on after this call returns, so the loop below waits for
        // jobFinished.
        assertTrue(service.onStartJob(ctor.newInstance(*args.toTypedArray()) as JobParameters))
        val end = System.currentTimeMillis() + 10_000
        while (!Shadow.extract<ShadowJobService>(service).isJobFinished) {
            check(System.currentTimeMillis() < end) { "the job never finished" }
            Thread.sleep(10)
        }
        // The job finished without asking to be retried.
        assertFalse(Shadow.extract<ShadowJobService>(service).isRescheduleNeeded)
    }

    private fun shownText(): String? =
        shadowOf(nm).getNotification(TelegramNotifier.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun botApiCheckNotifiesOncePerNewPost() {
        // allowed follows whether notifications are enabled for the app.
        assertEquals(true, Rn.call { module.allowed(it) }.ok())
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(false, Rn.call { module.allowed(it) }.ok())
        shadowOf(nm).setNotificationsEnabled(true)

        // Of the three posts, only the JAZZ one is audio in a watched chat.
        server.post(JAZZ, true, audio())
        server.post(OTHER, true, audio()) // a chat not watched
        server.post(ROCK, true, JSONObject().put("text", "no music"))
        // Points the notifier at the local server; written before configure so the job's request
        // goes there.
        prefs.edit().putString("botApiBase", server.base()).commit()
        assertEquals(true, Rn.call { module.configure(config(), it) }.ok())

        val info = jobs.getPendingJob(TelegramNotifier.JOB_ID)!!
        assertEquals(ComponentName(app, TelegramCheckService::class.java), info.service)
        // One hour.
        assertEquals(3_600_000L, info.intervalMillis)
        assertTrue(info.isPersisted)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, info.networkType)
        // JobScheduler only binds services that require this permission.
        assertEquals("android.permission.BIND_JOB_SERVICE", app.packageManager.getServiceInfo(info.service, 0).permission)

        runJob()
        val request = server.requests.single()
        assertEquals("/bot$TOKEN/getUpdates", request.path)
        // The body carries no offset, so every run gets the server's full post list back.
        assertEquals("""{"timeout":0,"limit":100,"allowed_updates":["message","channel_post"]}""", request.body.toString())
        // The stored value advances by one per post the job has seen: three posts give 502, and
        // two more give 504 below.
        assertEquals(502L, prefs.getLong("told", 0))
        val n = shadowOf(nm).getNotification(TelegramNotifier.NOTIFICATION_ID)
        assertEquals("New music in Jazz", shownText())
        assertEquals("PrideNex", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New music", nm.getNotificationChannel(n.channelId).name)
        assertEquals(R.drawable.is_online, n.smallIcon.resId)
        assertEquals(launcher, shadowOf(n.contentIntent).savedIntent.component)

        assertEquals(true, Rn.call { module.clear(it) }.ok())
        assertNull(shownText())
        // The same three posts come back; only the stored cursor keeps them from notifying again.
        runJob() // the same updates again: nothing new
        assertNull(shownText())

        // Two watched chats now have new music, the ROCK one through a document whose name ends in
        // upper-case .FLAC, so the several-chats text is shown.
        server.post(ROCK, false, JSONObject().put("document", JSONObject().put("file_name", "live.set.FLAC")))
        server.post(JAZZ, true, audio())
        runJob()
        assertEquals("New music in your channels", shownText())
        assertEquals(504L, prefs.getLong("told", 0))

        // A config holding only enabled false cancels the job and stores the flag.
        assertEquals(true, Rn.call { module.configure(JavaOnlyMap.of("enabled", false), it) }.ok())
        assertNull(jobs.getPendingJob(TelegramNotifier.JOB_ID))
        assertFalse(prefs.getBoolean("enabled", true))
    }

    @Test
    fun relayCheckNeedsItsIdentity() {
        server.post(JAZZ, true, audio())
        server.post(JAZZ, true, audio())
        server.post(ROCK, true, JSONObject().put("text", "no music"))
        assertEquals(true, Rn.call {
            // relayCursors is a JSON string; ROCK has no entry and is sent as 0 below.
            module.configure(config("relayBase" to server.relayBase(), "relayCursors" to """{"$JAZZ":1}"""), it)
        }.ok())
        assertEquals(false, Rn.call { module.relayHasIdentity(it) }.ok())
        // With no identity the job makes no request at all.
        runJob() // no identity: no request
        assertTrue(server.requests.isEmpty())

        val identity = Rn.call { module.relayIdentity(it) }.ok() as ReadableMap
        // A second call returns the same identity, so it is created once and then kept.
        assertEquals(identity.toHashMap(), (Rn.call { module.relayIdentity(it) }.ok() as ReadableMap).toHashMap())
        assertEquals(true, Rn.call { module.relayHasIdentity(it) }.ok())
        assertEquals("", Rn.call { module.relayDebug(it) }.ok())
        val installId = identity.getString("installId")!!
        val secret = identity.getString("secret")!!

        runJob() // the relay does not know this install yet: refused, nothing saved or shown
        val refused = server.requests.single()
        assertEquals("/relay/sync", refused.path)
        // The identity is sent as a bearer token of installId and secret joined by a colon.
        assertEquals("Bearer $installId:$secret", refused.authorization)
        assertEquals("""{"cursors":{"$JAZZ":1,"$ROCK":0},"count_only":true}""", refused.body.toString())
        // A refused sync leaves no counts behind.
        assertNull(prefs.getString("toldCounts", null))
        assertNull(shownText())

        server.allowRelay(installId, secret)
        runJob()
        assertEquals("New music in Jazz", shownText())
        // toldCounts is written only after a sync the relay accepts.
        assertEquals("""{"$JAZZ":1,"$ROCK":0}""", prefs.getString("toldCounts", null))

        assertEquals(true, Rn.call { module.relayForget(it) }.ok())
        assertEquals(false, Rn.call { module.relayHasIdentity(it) }.ok())
        runJob()
        // After relayForget the job sends nothing again, so the count stays at the refused request
        // plus the accepted one.
        assertEquals(2, server.requests.size)
    }

    private companion object {
        const val TOKEN = "4242:test-bot"
        /**
         * Negative chat ids; OTHER is never in the config.
         */
        const val JAZZ = -1001000000001L
        const val ROCK = -1001000000002L
        const val OTHER = -1001000000003L
    }
}
