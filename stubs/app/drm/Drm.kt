package app.drm

/** Stand-ins for Media3's DRM pre-acquired session reference and its holder (DispatchRunnable kind 28 and else). */
interface PendingRequest {
    var released: Boolean
    val session: Session?
    val dispatcher: Any?
    val owner: Owner

    interface Session {
        fun release(dispatcher: Any?)
    }

    interface Owner {
        val pendingRequests: MutableCollection<PendingRequest>
    }
}

interface RequestHolder {
    fun deliver(result: Any?)
}
