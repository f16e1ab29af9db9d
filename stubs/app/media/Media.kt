package app.media

/*
 * Stand-ins for Media3 types that TaskRunnable kinds 5-7 and 26 hand on: a timeline with the two
 * calls kind 26 makes, the others their types only.
 */

/** A video size. */
interface VideoDimensions

/** A device's playback description. */
interface DeviceDescription

/** A timeline: whether it is empty, and the period of a uid filled into [period]. */
interface TimelineInfo {
    fun isEmpty(): Boolean

    fun lookup(uid: Any?, period: app.player.PeriodInfo): Any?
}
