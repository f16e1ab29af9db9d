package app.delegate

/** Stand-in for React Native's ReactActivityDelegate as DispatchRunnable kind 11 reads and sets it. */
interface ActivityDelegate {
    val mainComponentName: Any?
    val activity: Any?
    var reactDelegate: Any?
}
