package app.video

/** Stand-in for the Media3 video holder whose owner TaskRunnable kind 5 reads. */
interface VideoListenerHolder {
    val owner: Any?
}
