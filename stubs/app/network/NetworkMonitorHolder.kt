package app.network

import android.content.Context

/**
 * Stand-in for Media3's DefaultBandwidthMeter as DispatchRunnable kind 13 updates it on a network
 * change: the fields and calls that branch uses.
 */
interface NetworkMonitorHolder {
    val meter: Meter

    interface Meter {
        var networkType: Int
        val resetOnNetworkChange: Boolean
        var countryCode: String?
        val context: Context?
        var bitrateEstimate: Long
        val streamCount: Int
        var sampleStartMs: Long
        var sampleBytes: Long
        var totalElapsedMs: Long
        var totalBytes: Long
        val percentile: Percentile

        fun initialBitrateFor(networkType: Int): Long

        fun reportBandwidthSample(bytes: Long, bitrate: Long, elapsedMs: Int)
    }

    interface Percentile {
        val samples: MutableList<Any?>
        var sortOrder: Int
        var nextSampleIndex: Int
        var totalWeight: Int
    }
}
