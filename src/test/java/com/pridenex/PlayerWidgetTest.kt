/*
 * Robolectric tests that drive the home-screen player widget through PlayerWidgetModule and check
 * what a launcher would show. RecordingWidgetManager keeps the last RemoteViews pushed. Each test
 * places a widget at a size, sends player state with update, then inflates the recorded views at a
 * chosen size and reads text, visibility or drawn pixels. State persists in the "pridenex_widget"
 * preferences and in statics of VisualizerWidget, PlayerWidgetProvider, NativePlaybackService and
 * VisualizerHub, which tearDown resets after every test. The lyric and the live bars wait on
 * VisualizerWidget's own looper, which tests advance by hand with liveLooper.
 */
package com.pridenex

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import app.audio.VisualizerHub
import app.audio.VisualizerWidget
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.time.Duration
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Robolectric's widget manager, keeping the size-mapped RemoteViews that a launcher would get. */
@Implements(AppWidgetManager::class)
class RecordingWidgetManager : ShadowAppWidgetManager() {
    /**
     * Stays null until the first update reaches the manager; shown dereferences it with !!, so a
     * test must have placed a widget and sent an update before calling it.
     */
    var last: RemoteViews? = null
    @Implementation
    public override fun updateAppWidget(ids: IntArray, views: RemoteViews) {
        last = views
        // Passing the call on keeps Robolectric's own per-id views current, which getViewFor
        // reads.
        super.updateAppWidget(ids, views)
    }
}

/**
 * NATIVE graphics mode makes Canvas draw real pixels, which the getPixel checks below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWidgetManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets: RecordingWidgetManager = Shadow.extract(AppWidgetManager.getInstance(app))
    private val module = PlayerWidgetModule(Rn.context())
    private val prefs = app.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        // The widget's statics outlive the test: stop the live bars and forget the cached artwork.
        prefs.edit().clear().commit()
        VisualizerWidget.refreshVisualizer(app)
        ReflectionHelpers.setStaticField(VisualizerWidget::class.java, "handler", null)
        PlayerWidgetProvider.artworkKey = null
        NativePlaybackService.transportListener = null
        VisualizerHub.spectrum.resetState()
    }

    /** Places a widget as a launcher would (the provider gets its update), at [w]x[h] dp. */
    private fun place(w: Int, h: Int): Int {
        val id = widgets.createWidget(PlayerWidgetProvider::class.java, R.layout.widget_player)
        // Minimum and maximum are set equal so the widget has one exact size in dp rather than a
        // range.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h)
        })
        return id
    }

    private fun update(vararg pairs: Pair<String, Any?>) {
        // JavaOnlyMap.of takes keys and values alternately, so the pairs are flattened: ("title"
        // to "A", "hasTrack" to true) becomes ["title", "A", "hasTrack", true].
        val info = JavaOnlyMap.of(*pairs.flatMap { listOf(it.first, it.second) }.toTypedArray())
        // ok throws if the promise was rejected, so a failed update fails the test here.
        assertEquals(true, Rn.call { module.update(info, it) }.ok())
    }

    /** The widget as the launcher shows it at [w]x[h] dp. */
    private fun shown(w: Float, h: Float): View =
        widgets.last!!.apply(app, FrameLayout(app), null, SizeF(w, h))

    /**
     * The !! makes a missing view id fail at once instead of surfacing later as a null.
     */
    private inline fun <reified T : View> View.at(id: Int): T = findViewById<T>(id)!!

    /** Runs the live bars' thread through the next frame. */
    private fun liveLooper() = shadowOf(VisualizerWidget.getHandler().looper).idleFor(Duration.ofMillis(100))

    /**
     * The cast only succeeds when the visualizer ImageView holds a bitmap drawable, that is, once
     * bars have been drawn into a bitmap.
     */
    private fun bars(view: View) = ((view.at<ImageView>(R.id.widget_visualizer).drawable) as BitmapDrawable).bitmap

    @Test
    fun playerStateReachesThePlacedWidgetAndItRenders() {
        // 300x220 dp gets the expanded layout; the lyric test shows that 130 dp high gives a short
        // one.
        val id = place(300, 220)
        assertEquals(true, Rn.call { module.hasWidgets(it) }.ok())
        // Placed with nothing playing.
        val small = widgets.getViewFor(id)
        assertEquals("Nothing playing", small.at<TextView>(R.id.widget_title).text.toString())

        update("title" to "Blue Monday", "artist" to "New Order", "hasTrack" to true, "isPlaying" to false,
            "opacity" to 150, "accent" to "#E91E63", "onAccent" to "#FFFFFF")
        assertEquals("Blue Monday", prefs.getString("title", null))
        assertEquals("#E91E63", prefs.getString("color_accent", null))
        // 150 was sent and 100 is stored, so opacity is capped at 100.
        assertEquals(100, prefs.getInt("opacity", 0))
        // Keys that were not sent are not written.
        assertTrue(!prefs.contains("color_background"))
        assertEquals("New Order", small.at<TextView>(R.id.widget_artist).text.toString())
        // No artwork was sent: a cover is generated from the title (160 px in the small layouts).
        val art = (small.at<ImageView>(R.id.widget_artwork).drawable as BitmapDrawable).bitmap
        assertEquals(160, art.width)

        val view = shown(300f, 220f)
        // dp become pixels through the density; at density 2, 300x220 dp gives 600x440 px.
        val px = (300 * app.resources.displayMetrics.density).toInt()
        val py = (220 * app.resources.displayMetrics.density).toInt()
        // Measure and layout must run before draw, or the views have no size and nothing is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(py, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, px, py)
        val bmp = Bitmap.createBitmap(px, py, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The background was never sent: it takes the provider's default dark colour, not white.
        assertEquals(0x141414, bmp.getPixel(px / 2, py - 4) and 0xFFFFFF)
        // The play button: an accent circle around the onAccent play mark.
        val play = view.at<ImageView>(R.id.widget_play)
        // Each view's left and top are relative to its parent, so they are summed up the chain to
        // get the play button's place in the root; a button at left 20 inside a row at left 100
        // lands at x 120.
        var x = 0
        var y = 0
        var v: View = play
        while (v !== view) { x += v.left; y += v.top; v = v.parent as View }
        // The sample is at the button's horizontal centre, 6 px below its top, which falls on the
        // accent circle rather than on the play mark.
        assertEquals(Color.parseColor("#E91E63"), bmp.getPixel(x + play.width / 2, y + 6))
    }

    @Test
    fun transportButtonsReachThePlaybackService() {
        val id = place(300, 110)
        val got = ArrayList<String>()
        // A static listener; tearDown clears it.
        NativePlaybackService.transportListener = { got.add(it) }
        val view = widgets.getViewFor(id)
        for (button in listOf(R.id.widget_play, R.id.widget_next, R.id.widget_prev)) {
            // performClick returns true only when a click handler is attached, so each transport
            // button must carry one.
            assertTrue(view.at<View>(button).performClick())
        }
        // The clicks are delivered through the main looper; idling it lets all three reach the
        // listener, in click order.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("playPause", "next", "previous"), got)
    }

    @Test
    fun lyricLineShowsOnExpandedWidgetsWhenTurnedOn() {
        place(300, 220)
        update("title" to "A", "hasTrack" to true, "showLyrics" to true)
        assertEquals(true, Rn.call { module.setLyricLine("every line a star", it) }.ok())
        // The lyric only lands in the preferences once the live looper has run.
        liveLooper()
        assertEquals("every line a star", prefs.getString("lyric", null))
        val lyric = shown(300f, 220f).at<TextView>(R.id.widget_lyric)
        assertEquals(View.VISIBLE, lyric.visibility)
        assertEquals("every line a star", lyric.text.toString())
        // Not on the short layout, and not once lyrics are turned off.
        assertEquals(View.GONE, shown(300f, 130f).at<TextView>(R.id.widget_lyric).visibility)
        update("title" to "A", "hasTrack" to true, "showLyrics" to false)
        assertEquals(View.GONE, shown(300f, 220f).at<TextView>(R.id.widget_lyric).visibility)
    }

    @Test
    fun liveBarsFollowTheTapWhilePlayingAndFallWhenPaused() {
        place(300, 220)
        val playing = arrayOf("title" to "A", "hasTrack" to true, "showVisualizer" to true, "isPlaying" to true)
        update(*playing)
        // A 1 kHz tone through the hub that the player's sink feeds.
        VisualizerHub.tap.onConfigure(44100, 1, 16)
        // 4096 samples of 2 bytes each fill the 8192 bytes.
        val pcm = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        // Sample n is 0.5·sin(2π·1000·n/44100) scaled to 16 bits, peaking near 16383; 4096 samples
        // last about 93 ms.
        repeat(4096) { pcm.putShort((0.5 * sin(2 * PI * 1000 * it / 44100) * 32767).toInt().toShort()) }
        // flip sets position 0 and limit 8192 so the tap reads exactly what was written.
        pcm.flip()
        VisualizerHub.tap.onPcm(pcm, 16, 0, 0)
        liveLooper()
        // 48 bands over 40 Hz..16 kHz, two per bar: 1 kHz is in bar 13 (x 198..207 of 360), near full height.
        var bars = bars(shown(300f, 220f))
        // x 202 lies inside bar 13 and y 8 near the top, so an opaque pixel there means a bar near
        // full height; x 8 lies in the lowest bar, far below 1 kHz, which stays empty.
        assertEquals(255, Color.alpha(bars.getPixel(202, 8)))
        assertEquals(0, Color.alpha(bars.getPixel(8, 8)))

        update("title" to "A", "hasTrack" to true, "showVisualizer" to true, "isPlaying" to false)
        liveLooper()
        bars = bars(shown(300f, 220f))
        // After one 100 ms frame while paused, the bar no longer reaches y 8 but still covers y
        // 40, so it falls over several frames instead of clearing at once.
        assertEquals(0, Color.alpha(bars.getPixel(202, 8)))
        assertTrue(Color.alpha(bars.getPixel(202, 40)) > 0)
    }
}
