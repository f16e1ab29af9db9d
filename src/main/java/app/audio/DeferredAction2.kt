package app.audio

/** Work posted to a handler; [kind] picks it. 5: the widget's live bars stopped, so show them idle. */
class DeferredAction2(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                val widget = VisualizerWidget
                synchronized(widget) {
                    widget.lastBitmap = null
                    widget.frameScheduled = false
                }
                widget.setVisualizing(false)
                widget.appContext?.let { WidgetHelper.redraw(it) }
            }
        }
    }
}
