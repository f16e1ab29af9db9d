package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pridenex.LockScreenActivity

/** Broadcast receiver whose reaction is selected by [mode] and applied to [target]. */
class MultiActionReceiver(val mode: Int, val target: Any) : BroadcastReceiver() {
	override fun onReceive(receiverContext: Context, receiverIntent: Intent) {
		when (mode) {
			0 -> (target as LockScreenActivity).launchMainApp()
		}
	}
}
