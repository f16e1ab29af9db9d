package app.modules

import android.net.Uri

/**
 * Stand-in for the unidentified library type whose deferred load TaskRunnable kind 0 runs: its
 * loading flag and load(uri), the members that branch calls.
 */
interface UriLoader {
    var loading: Boolean

    fun load(uri: Uri)
}
