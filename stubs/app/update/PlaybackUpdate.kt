package app.update

/** Stand-in for Media3's playback-info update that TaskRunnable kind 26 applies to the player: the members it reads. */
interface PlaybackUpdate {
    val operationAcks: Int
    val hasDiscontinuity: Boolean
    val discontinuityReason: Int
    val state: Any?
}
