package app.render

import app.media.VideoDimensions

/** Stand-ins for Media3's video renderer listener and its owner (TaskRunnable kinds 5 and 6). */
interface RenderListener {
    fun onVideoSizeChanged(size: VideoDimensions)
}

interface RenderTarget {
    val videoListener: RenderListener
}
