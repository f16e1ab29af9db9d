/*
 * Holds the shared state for a widget's live visualizer bars. refreshVisualizer reads shared
 * preferences and the expanded widget ids to decide whether the live loop should run. On start it
 * posts a WidgetFrameRedraw with a new generation number; on stop it bumps generation, drops the
 * last bitmap and posts a PostedRefresh. All posts go to one lazily started background
 * HandlerThread. renderBitmap turns 24 bar levels into an alpha-only bitmap.
 */
package app.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread

internal object VisualizerWidget {
    private const val BAR_COUNT = 24
    private const val BITMAP_WIDTH = 360
    private const val BITMAP_HEIGHT = 44
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barRect = RectF()
    val levelBuffer = FloatArray(48)
    val barValues = FloatArray(BAR_COUNT)
    val liveState = WidgetLiveState()
    @Volatile
    var appContext: Context? = null

    @Volatile
    var liveWidgetIds: IntArray = IntArray(0)
    var active = false
    /**
     * Raised on every start and stop, so the number given to an earlier WidgetFrameRedraw no
     * longer matches.
     */
    var generation = 0
    var requestedFrame = 0
    var drawnFrame = 0
    /** True while the live loop runs: it redraws the whole widget whenever a frame is requested. */
    var frameScheduled = false
    /** One redraw of every widget, posted by lyric changes while the live loop is not running. */
    val redrawTask = Runnable { appContext?.let { WidgetHelper.redraw(it) } }
    var lastBitmap: Bitmap? = null
    var firstFrame = true
    private var handler: Handler? = null

    private var visualizing = false

    fun setVisualizing(on: Boolean) {
        if (on == visualizing) return
        visualizing = on
        if (on) {
            // Turning on bumps the hub version and marks it dirty under the spectrum lock; turning
            // off resets the spectrum state.
            synchronized(VisualizerHub.spectrum) { VisualizerHub.version++; VisualizerHub.dirty = true }
        } else {
            VisualizerHub.spectrum.resetState()
        }
    }

    fun renderBitmap(bars: FloatArray): Bitmap {
        // ALPHA_8 stores only alpha, so the paint's alpha is all that the bitmap records.
        val out = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ALPHA_8)
        val canvas = Canvas(out)
        // barPaint and barRect are shared, so concurrent renders are serialized on barPaint.
        synchronized(barPaint) {
            for (i in 0 until BAR_COUNT) {
                val v = bars[i].coerceIn(0f, 1f)
                val height = BITMAP_HEIGHT.toFloat()
                val barHeight = maxOf(9.3f, v * height)
                // Bars sit on a 15 px pitch (24 × 15 = 360, the bitmap width) and are 9.3 px wide
                // with a radius of half the width. The minimum height of 9.3 keeps even a zero bar
                // round. Example: v = 0.5 gives a 22 px bar whose top is at y = 22.
                val leftPx = i * 15.0f + 2.85f
                barRect.set(leftPx, height - barHeight, 9.3f + leftPx, height)
                // Silent bars are drawn dimmed.
                barPaint.alpha = if (bars[i] > 0.01f) 255 else 110
                canvas.drawRoundRect(barRect, 4.65f, 4.65f, barPaint)
            }
        }
        return out
    }

    @Synchronized
    fun getHandler(): Handler {
        handler?.let { return it }
        val thread = HandlerThread("PrideNexWidgetLive").apply { start() }
        return Handler(thread.looper).also { handler = it }
    }

    @Synchronized
    fun refreshVisualizer(context: Context) {
        liveWidgetIds = WidgetHelper.expandedWidgetIds(context)
        val prefs = context.getSharedPreferences("pridenex_widget", Context.MODE_PRIVATE)
        val shouldRun = prefs.getBoolean("showVisualizer", false) &&
            prefs.getBoolean("hasTrack", false) &&
            prefs.getBoolean("isPlaying", false) &&
            liveWidgetIds.isNotEmpty()
        // Returning when nothing changed keeps repeated calls from posting a second loop, although
        // liveWidgetIds is still refreshed.
        if (shouldRun == active) return
        active = shouldRun
        appContext = context.applicationContext
        val liveHandler = getHandler()
        if (shouldRun) {
            liveHandler.post(WidgetFrameRedraw(++generation))
        } else {
            generation++
            lastBitmap = null
            liveHandler.post(PostedRefresh(5))
        }
    }
}
