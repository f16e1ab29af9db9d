package app.audio

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.pridenex.TagWriterModule

/** Hands the result of the grant request to the module's pending callback. */
class PendingGrantListener(private val module: TagWriterModule) : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request code of the grant request.
        if (requestCode != 31335) return
        // Clear before invoking the callback.
        val callback = module.pendingGrant
        // Clearing first means a callback that starts another request keeps its new pendingGrant.
        // It also means a repeated result invokes nothing.
        module.pendingGrant = null
        // Only RESULT_OK counts as granted. Cancel or any other code passes false.
        callback?.invoke(resultCode == Activity.RESULT_OK)
    }
}
