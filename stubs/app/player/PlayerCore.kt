/*
 * Only interfaces and two event classes shaped like player internals: a player core's state,
 * pending counts and masked position, with timeline, period and listener shapes.
 */
package app.player

import android.view.Surface
import app.media.TimelineInfo
import app.media.VideoDimensions

/*
 * Stand-ins for Media3's ExoPlayerImpl internals that the merged library branches of TaskRunnable
 * (kinds 6-8 and 26) read and call; nothing in this tree builds them. Only those members.
 */

interface PlayerComponent {
    val player: PlayerCore
}

interface PlayerCore {
    var videoSize: VideoDimensions?
    var deviceInfo: Any?
    val analytics: Any?
    val listeners: EventListeners
    var pendingOperations: Int
    var pendingReason: Int
    var hasPendingDiscontinuity: Boolean
    val playbackState: PlaybackState
    var maskedIndex: Int
    var maskedPositionMs: Long
    val holders: List<Any?>
    val period: PeriodInfo

    fun setSurface(surface: Surface)

    fun updateState(state: PlaybackState, reason: Int, seek: Boolean, discontinuityReason: Int, positionUs: Long, index: Int, repeat: Boolean)
}

interface EventListeners {
    fun send(event: Int, payload: Any)
}

class VideoSizeEvent(val size: VideoDimensions)

class IndexedEvent(val index: Int)

interface PlaybackState {
    val timeline: TimelineInfo
    val periodKey: PeriodKey
    val startPositionUs: Long
    val positionUs: Long
}

interface PlaylistTimeline : TimelineInfo {
    val timelines: List<Any?>
}

interface PeriodKey {
    val uid: Any?

    fun isSecondary(): Boolean
}

interface PeriodInfo {
    val offsetUs: Long
}

interface MediaHolder {
    var timeline: TimelineInfo
}
