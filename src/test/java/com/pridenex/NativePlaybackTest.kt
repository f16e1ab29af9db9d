/*
 * Tests NativePlaybackModule and NativePlaybackService together. The module's calls start the
 * service with intents; deliver() takes each one from Robolectric's started-service queue, runs it
 * on the service built by the controller, and returns the latest foreground notification.
 * RecordingMediaSession shadows MediaSession so the metadata, playback state and callback the
 * service sets can be read back. The tests check notification content and actions, session
 * metadata, and how session callbacks and notification buttons reach JS as NativeTransportCommand
 * events. They also check that an unknown action stops the service.
 */
package com.pridenex

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession
import java.io.File

/** Records what the service gives its MediaSession (Robolectric's session hands it to no system server). */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    /**
     * Each setter keeps only its latest value, so assertions see the most recent call.
     */
    var meta: MediaMetadata? = null
    var state: PlaybackState? = null
    var handler: MediaSession.Callback? = null
    @Implementation fun setMetadata(m: MediaMetadata?) { meta = m }
    @Implementation fun setPlaybackState(s: PlaybackState?) { state = s }
    @Implementation fun setCallback(c: MediaSession.Callback?) { handler = c }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class NativePlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    private val context = Rn.EventContext()
    /**
     * The "command" value of each NativeTransportCommand event so far, in order.
     */
    private val commands get() = context.values("NativeTransportCommand", "command")
    private val module = NativePlaybackModule(context)
    private val controller = Robolectric.buildService(NativePlaybackService::class.java).create()
    private val service = controller.get()
    /**
     * Read through the shadow on every use, so it follows the session the service currently holds.
     */
    private val session: RecordingMediaSession get() = Shadow.extract(service.mediaSession)

    @After
    fun tearDown() {
        module.invalidate()
        controller.destroy()
    }

    /** Hands the intent that the module sent to the service, as Android would. */
    private fun deliver(): Notification? {
        // Fails unless the next started service is NativePlaybackService, then runs that intent
        // with flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        assertEquals(NativePlaybackService::class.java.name, intent.component!!.className)
        controller.withIntent(intent).startCommand(0, 1)
        return shadowOf(service).lastForegroundNotification
    }

    /**
     * Flattens the pairs into alternating key and value arguments for JavaOnlyMap.of.
     */
    private fun info(vararg pairs: Pair<String, Any?>) = JavaOnlyMap.of(*pairs.flatMap { listOf(it.first, it.second) }.toTypedArray())

    @Test
    fun startUpdateStop() {
        val art = File(app.cacheDir, "cover.png")
        // A 2000x1500 PNG, large enough that the service has to scale it down.
        art.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val started = Rn.call {
            module.start(info("title" to "Song", "artist" to "Band", "album" to "Record", "duration" to 183456.9,
                "position" to 1000.0, "isPlaying" to true, "artwork" to art.path), it)
        }
        assertEquals(true, started.ok())
        val playing = deliver()!!
        // The service starts in the foreground with notification id 4711.
        assertEquals(4711, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Song", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Band", playing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("pridenex_native_playback", playing.channelId)
        assertTrue(playing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Previous", "Pause", "Next"), playing.actions.map { it.title.toString() })
        // The notification carries the session token, which ties it to the MediaSession.
        assertEquals(service.mediaSession!!.sessionToken, playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
        assertEquals("com.pridenex.SessionTapActivity", shadowOf(playing.contentIntent).savedIntent.component!!.className)

        assertEquals("Song", session.meta!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Record", session.meta!!.getString(MediaMetadata.METADATA_KEY_ALBUM))
        // The fractional duration of 183456.9 ms is truncated to 183456.
        assertEquals(183456L, session.meta!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
        // 2000x1500 artwork is decoded at half size: one more halving would drop below 512.
        assertEquals(1000, session.meta!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)!!.width)
        assertEquals(PlaybackState.STATE_PLAYING, session.state!!.state)
        assertEquals(1000L, session.state!!.position)

        // An update carries only what changed; the rest is kept.
        assertEquals(true, Rn.call { module.update(info("isPlaying" to false, "position" to 5000.0, "artist" to ""), it) }.ok())
        // The artist was sent as "", so the notification text falls back to the album. While
        // paused, the notification is not ongoing and the middle button reads Play.
        val paused = deliver()!!
        assertEquals(listOf("Previous", "Play", "Next"), paused.actions.map { it.title.toString() })
        assertEquals("Record", paused.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(paused.flags and Notification.FLAG_ONGOING_EVENT == 0)
        assertEquals("Song", session.meta!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals(PlaybackState.STATE_PAUSED, session.state!!.state)
        assertEquals(5000L, session.state!!.position)
        // A paused state reports a playback speed of 0.
        assertEquals(0f, session.state!!.playbackSpeed)

        assertEquals(true, Rn.call { module.stop(it) }.ok())
        // Delivering the stop intent takes the service out of the foreground and stops it.
        deliver()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun transportCommandsReachJs() {
        // Starts the service directly, without the module, so its session callback can be driven
        // by hand.
        controller.withIntent(Intent(NativePlaybackService.ACTION_START).putExtra("isPlaying", false)).startCommand(0, 1)
        val callback = session.handler!!
        callback.onPlay(); callback.onPause(); callback.onSkipToNext(); callback.onSkipToPrevious(); callback.onStop()
        // Commands are checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("play", "pause", "next", "previous", "stop"), commands)

        // The notification's buttons go through NativeTransportReceiver.
        context.events.clear()
        // Sends each action's PendingIntent in order; the notification shows Previous, Play, Next
        // because it was started as not playing.
        shadowOf(service).lastForegroundNotification.actions.forEach { it.actionIntent.send() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("previous", "play", "next"), commands)

        // Once the module is gone, commands are dropped.
        module.invalidate()
        // invalidate has cleared the listener, so this onPlay adds no fourth command.
        callback.onPlay()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, commands.size)
        assertNull(NativePlaybackService.transportListener)
    }

    @Test
    fun unknownActionStopsService() {
        // An action the service does not handle.
        controller.withIntent(Intent("com.pridenex.native.OTHER")).startCommand(0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
