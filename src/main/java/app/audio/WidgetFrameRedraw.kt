package app.audio

/**
 * One frame of the home-screen widget's live bars, run on [VisualizerWidget]'s handler while its
 * run [generation] is current: when the spectrum or the widget state changed, it renders the bars
 * and redraws every widget with them, then posts itself again.
 */
class WidgetFrameRedraw(private val generation: Int) : Runnable {
    override fun run() {
        val widget = VisualizerWidget
        val context = widget.appContext ?: return
        val requested = synchronized(widget) {
            if (generation != widget.generation || !widget.active) return
            widget.frameScheduled = true
            widget.requestedFrame != widget.drawnFrame
        }
        widget.setVisualizing(true)
        val version = synchronized(VisualizerHub.spectrum) { VisualizerHub.version }
        if (version != widget.liveState.version || requested) {
            widget.liveState.version = version
            VisualizerHub.spectrum.levels(widget.levelBuffer)
            // Each bar shows the louder of two neighbouring bands.
            for (i in widget.barValues.indices) {
                widget.barValues[i] = maxOf(widget.levelBuffer[2 * i], widget.levelBuffer[2 * i + 1])
            }
            val frame = widget.renderBitmap(widget.barValues)
            synchronized(widget) {
                if (generation != widget.generation) return
                widget.lastBitmap = frame
            }
            WidgetHelper.redraw(context)
        }
        widget.getHandler().postDelayed(this, FRAME_MS)
    }

    private companion object {
        const val FRAME_MS = 66L
    }
}
