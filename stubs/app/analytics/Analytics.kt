package app.analytics

import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackSession
import android.media.metrics.TrackChangeEvent

/*
 * Stand-ins for Media3's analytics collector (TaskRunnable kind 7) and its media-metrics listener
 * (kinds 27 and above), with the members those branches call. The metrics calls hand on to
 * Android's PlaybackSession.
 */

interface EventCollector {
    fun currentEventTime(): Any?

    fun report(time: Any?, event: Int, payload: Any)
}

interface MetricsListener {
    val session: PlaybackSession
}

object MetricsApi {
    fun reportTrackChange(session: PlaybackSession, event: TrackChangeEvent) = session.reportTrackChangeEvent(event)

    fun reportNetwork(session: PlaybackSession, event: NetworkEvent) = session.reportNetworkEvent(event)

    fun reportPlaybackError(session: PlaybackSession, event: PlaybackErrorEvent) = session.reportPlaybackErrorEvent(event)
}

/** Media3's analytics collector as DispatchRunnable kind 22 releases it. */
interface AnalyticsDispatcher {
    val listeners: Releasable

    fun currentEventTime(): Any?

    fun sendEvent(time: Any?, event: Int, payload: Any)

    interface Releasable {
        fun release()
    }
}

/** The event that kind 22 sends: its index. */
class MediaEvent(val index: Int)
