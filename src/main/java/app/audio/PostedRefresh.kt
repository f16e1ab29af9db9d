package app.audio

/**
 * Work posted to a handler; [kind] picks it. 1: an output came or went, so FineVolume reads the
 * volume again; 5: the widget's live bars stopped, so show them idle.
 */
class PostedRefresh(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> FineVolume.onAndroidVolumeChanged(fromOutput = true)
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
