/*
 * Runs the foreground media service that mirrors JavaScript playback state into a MediaSession and
 * a media-style notification. onCreate sets up the notification channel and an active session.
 * Each START or UPDATE intent merges its extras into the fields below, rebuilds the session
 * metadata and playback state, then rebuilds the notification and calls startForeground. The
 * fields persist between commands, so an update only needs to carry changed values. A STOP intent,
 * a null intent or any other action removes the notification and stops the service, and onDestroy
 * releases the session.
 */
package com.pridenex

import app.audio.ApiWrappers
import app.audio.AudioSupport
import app.audio.MediaSessionCallbackImpl
import app.audio.ReplayGainHelper
import app.image.fetch.Api29Compat
import app.activity.DiagLog

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.IBinder

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class NativePlaybackService : Service() {

    /**
     * onStartCommand keeps running only for these START and UPDATE action strings.
     * transportListener is a static slot that NativePlaybackModule writes and clears.
     */
    companion object {
        const val ACTION_START = "com.pridenex.native.START"
        const val ACTION_UPDATE = "com.pridenex.native.UPDATE"
        const val ACTION_STOP = "com.pridenex.native.STOP"

        // Callback to send transport commands like next/previous/play/pause to JS
        @JvmField
        var transportListener: ((String) -> Unit)? = null
    }

    /**
     * Created in onCreate and set to null in onDestroy after it is released.
     */
    var mediaSession: MediaSession? = null
    /**
     * Holds the bitmap decoded for lastArtworkUri; it is decoded again only when artworkUri
     * differs from lastArtworkUri.
     */
    var artworkBitmap: Bitmap? = null
    var lastArtworkUri: String? = null
    var artworkUri: String? = null
    var title: String = "PrideNex"
    var artist: String = ""
    var album: String = ""
    var durationMs: Long = 0
    var positionMs: Long = 0
    /**
     * Selects the session state, the Pause or Play button and whether the notification is marked
     * ongoing.
     */
    var isPlaying: Boolean = true

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, so the channel is created there before any
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiWrappers.noOp()
            val channel = ApiWrappers.createPlaybackChannel()
            ApiWrappers.setLockscreenVisibility(channel)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        val session = MediaSession(this, "PrideNexNative")
        session.setCallback(MediaSessionCallbackImpl())
        session.isActive = true
        mediaSession = session
    }

    override fun onDestroy() {
        try {
            mediaSession?.isActive = false
            mediaSession?.release()
        } catch (e: Exception) {
            DiagLog.log("Failed to release media session: ", e.message, "NativePlaybackService")
        }
        mediaSession = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no state to show, so the service stops instead of posting a
        // notification.
        val action = intent?.action ?: run {
            stopPlayback()
            return START_NOT_STICKY
        }

        when (action) {
            ACTION_STOP -> {
                stopPlayback()
                return START_NOT_STICKY
            }
            ACTION_START, ACTION_UPDATE -> {
                // Continue below to update metadata and start foreground
            }
            else -> {
                stopPlayback()
                return START_NOT_STICKY
            }
        }

        // Update metadata from intent extras
        intent.getStringExtra("title")?.let { title = it }
        intent.getStringExtra("artist")?.let { artist = it }
        intent.getStringExtra("album")?.let { album = it }
        // Primitive extras are read only when present, because getLongExtra and getBooleanExtra
        // would otherwise return their defaults and overwrite the stored values.
        if (intent.hasExtra("durationMs")) durationMs = intent.getLongExtra("durationMs", 0)
        if (intent.hasExtra("positionMs")) positionMs = intent.getLongExtra("positionMs", 0)
        if (intent.hasExtra("isPlaying")) isPlaying = intent.getBooleanExtra("isPlaying", true)
        if (intent.hasExtra("artwork")) artworkUri = intent.getStringExtra("artwork")

        // Update MediaSession metadata/state
        mediaSession?.let { session ->
            try {
                val metaBuilder = MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)

                // Load / cache artwork
                if (artworkUri != lastArtworkUri) {
                    // Runs only when the URI changed. A failed load stores null for that URI, so
                    // it is not retried until a different URI arrives, and a null URI clears the
                    // bitmap.
                    lastArtworkUri = artworkUri
                    artworkBitmap = artworkUri?.let { uri ->
                        try { loadArtwork(uri) } catch (e: Exception) { null }
                    }
                }
                artworkBitmap?.let { bitmap ->
                    metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap)
                }

                session.setMetadata(metaBuilder.build())

                // Position is reported with speed 1.0 while playing and 0.0 while paused, so
                // observers advance the position only during playback.
                val state = PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_SKIP_TO_NEXT or
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackState.ACTION_STOP
                    )
                    .setState(
                        if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                        positionMs,
                        if (isPlaying) 1.0f else 0.0f
                    )
                    .build()
                session.setPlaybackState(state)
            } catch (e: Exception) {
                DiagLog.log("Failed to update media session: ", e.message, "NativePlaybackService")
            }
        }

        val tapIntent = AudioSupport.buildLockScreenIntent(this)

        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiWrappers.createPlaybackBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        // The content text falls back to the album when the artist is empty, and setOngoing
        // follows isPlaying, so a paused notification is not marked ongoing.
        notificationBuilder
            .setContentTitle(title)
            .setContentText(if (artist.isNotEmpty()) artist else album)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(tapIntent)
            .setOngoing(isPlaying)
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        // Transport actions: Previous / Play-Pause / Next
        notificationBuilder.addAction(
            createAction("Previous", android.R.drawable.ic_media_previous, "previous")
        )
        // Three actions are added in a fixed order: Previous at index 0, Play or Pause at 1 and
        // Next at 2. These are the indices the compact view lists below.
        if (isPlaying) {
            notificationBuilder.addAction(
                createAction("Pause", android.R.drawable.ic_media_pause, "pause")
            )
        } else {
            notificationBuilder.addAction(
                createAction("Play", android.R.drawable.ic_media_play, "play")
            )
        }
        notificationBuilder.addAction(
            createAction("Next", android.R.drawable.ic_media_next, "next")
        )

        // MediaStyle ties the notification to the session token; with no session, no style is set.
        mediaSession?.sessionToken?.let { token ->
            val style = Notification.MediaStyle()
                .setMediaSession(token)
            style.setShowActionsInCompactView(0, 1, 2)
            notificationBuilder.setStyle(style)
        }

        val notification = notificationBuilder.build()
        try {
            // From API 29 the call goes through Api29Compat. A failure is logged and the method
            // still returns START_NOT_STICKY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29Compat.startForeground(this, notification)
            } else {
                startForeground(4711, notification)
            }
        } catch (e: Exception) { DiagLog.log("startForeground failed: ", e.message, "NativePlaybackService") }

        // The system does not recreate the service after killing it, so it runs again only after a
        // new start intent.
        return START_NOT_STICKY
    }

    /**
     * command serves as both the broadcast action and, through hashCode, the request code, so
     * each button gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one, and a
     * mutability flag is required from API 31.
     */
    fun createAction(label: String, icon: Int, command: String): Notification.Action {
        // The broadcast goes to NativeTransportReceiver with the action set to the command string,
        // for example "next".
        val intent = Intent(this, NativeTransportReceiver::class.java).apply {
            action = command
        }
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            command.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Action.Builder(Icon.createWithResource(this, icon), label, pendingIntent)
            .build()
    }

    /**
     * Opens the artwork twice: once for a bounds-only pass that reads the dimensions, then a
     * second stream for the real decode, because the first stream has been consumed and closed.
     */
    @Throws(IOException::class)
    fun loadArtwork(uri: String): Bitmap? {
        // Decode bounds first to avoid OOM on large artwork
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openArtworkStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
        // inSampleSize doubles while both sides would still be at least 512 after the next
        // halving. For 2000x1500, step 1 gives 1000 and 750, so sample becomes 2; then 2000/4 is
        // 500, so the loop stops and the bitmap decodes near 1000x750. If the bounds pass got no
        // stream, the loop does not run and sample stays 1.
        val maxSize = 512
        var sample = 1
        while (opts.outWidth / (sample * 2) >= maxSize && opts.outHeight / (sample * 2) >= maxSize) {
            sample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return openArtworkStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOpts)
        }
    }

    @Throws(FileNotFoundException::class)
    fun openArtworkStream(uri: String): InputStream? {
        return if (uri.startsWith("content://")) {
            contentResolver.openInputStream(Uri.parse(uri))
        } else {
            FileInputStream(ReplayGainHelper.filePath(uri))
        }
    }

    /**
     * Removes the notification before stopping the service; onDestroy then releases the media
     * session.
     */
    fun stopPlayback() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            DiagLog.log("stopForeground failed: ", e.message, "NativePlaybackService")
        }
        stopSelf()
    }
}
