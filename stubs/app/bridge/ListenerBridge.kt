package app.bridge

/** Stand-in for the Media3 listener bridge whose delegate TaskRunnable kinds 6 and 7 read. */
interface ListenerBridge {
    val delegate: Any?
}
