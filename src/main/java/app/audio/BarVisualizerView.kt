/*
 * Draws one bar per spectrum level from VisualizerHub, which tick polls every animation frame
 * while the view is attached. onDraw reads the levels, lets each bar and peak mark fall, and
 * paints them. levels, bars and peaks always share one length, set by setBarCount. seen holds the
 * hub version last drawn, so tick redraws only on new data or while a peak is still above zero.
 */
package app.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Live spectrum bars from [VisualizerHub]: each bar falls back slowly after a rise, and a thin peak
 * mark above it falls slower still.
 */
class BarVisualizerView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var barColor = Color.WHITE
    private var peakColor = Color.WHITE
    private var levels = FloatArray(32)
    private var bars = FloatArray(32)
    private var peaks = FloatArray(32)
    private var seen = -1

    // Polls the hub once a frame while attached, redrawing when the spectrum or the bars move.
    private val tick = object : Runnable {
        override fun run() {
            // While any peak is above zero, frames keep coming so the bars and marks go on falling
            // after the hub stops updating.
            if (VisualizerHub.version != seen || peaks.any { it > 0f }) invalidate()
            postOnAnimation(this)
        }
    }

    fun setBarCount(count: Int) {
        val n = maxOf(1, count)
        if (n == bars.size) return
        // The new arrays start at zero, so a resize drops all bars and peaks.
        levels = FloatArray(n); bars = FloatArray(n); peaks = FloatArray(n)
        invalidate()
    }

    fun setBarColor(color: Int) {
        barColor = color
        invalidate()
    }

    fun setPeakColor(color: Int) {
        peakColor = color
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postOnAnimation(tick)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        seen = VisualizerHub.version
        VisualizerHub.spectrum.levels(levels)
        val n = bars.size
        val slot = width.toFloat() / n
        val gap = slot * 0.2f
        val mark = maxOf(2f, height * 0.02f)
        for (i in 0 until n) {
            // A bar jumps up to its level at once, falls at most 0.03 a frame and never goes below
            // zero: at 0.5 with a level of 0.2, it draws at 0.47 next.
            bars[i] = maxOf(levels[i], bars[i] - 0.03f, 0f)
            peaks[i] = maxOf(bars[i], peaks[i] - 0.01f)
            val left = i * slot + gap / 2
            val right = left + slot - gap
            paint.color = barColor
            canvas.drawRect(left, height * (1 - bars[i]), right, height.toFloat(), paint)
            paint.color = peakColor
            // Scaling by height minus mark keeps a full peak's mark inside the view.
            val y = (height - mark) * (1 - peaks[i])
            canvas.drawRect(left, y, right, y + mark, paint)
        }
    }
}
