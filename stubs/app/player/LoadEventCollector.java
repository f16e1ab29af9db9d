package app.player;

import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;

/** Stand-in for Media3's analytics collector as DeferredAction kind 2 calls it: a load's start, with its retry count; nothing in this tree builds it. Only the members that branch calls. */
public interface LoadEventCollector extends AnalyticsCollector {
    void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount);
}
