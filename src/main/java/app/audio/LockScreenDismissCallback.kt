package app.audio

import android.app.KeyguardManager
import com.pridenex.LockScreenActivity

/** Opens the main app once the keyguard is dismissed. */
class LockScreenDismissCallback(private val activity: LockScreenActivity) : KeyguardManager.KeyguardDismissCallback() {
    override fun onDismissSucceeded() {
        activity.launchMainApp()
    }
}
