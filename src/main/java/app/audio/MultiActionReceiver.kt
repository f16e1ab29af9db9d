package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import app.modules.TaskRunnable
import app.task.BroadcastListener
import capabilities.Capabilities
import capabilities.CapabilitiesListener
import com.pridenex.LockScreenActivity
import media.ControllerHolder
import playback.PlaybackBinding
import service.PlayerService
import worker.TaskQueue
import java.util.concurrent.atomic.AtomicBoolean

/** Broadcast receiver whose reaction is selected by [mode] and applied to [target]. */
class MultiActionReceiver(val mode: Int, val target: Any) : BroadcastReceiver() {
	override fun onReceive(receiverContext: Context, receiverIntent: Intent) {
		// target must have the type cast for the mode, or onReceive throws ClassCastException.
		when (mode) {
			0 -> (target as LockScreenActivity).launchMainApp()
			1 -> (target as AtomicBoolean).set(true)
			2 -> (target as BroadcastListener).onBroadcast()
			// The work runs on the queue's executor rather than in onReceive.
			3 -> (target as TaskQueue).executor.execute(TaskRunnable(this, receiverContext, 25))
			4 -> {
				// Skips the sticky broadcast replayed at registration, so only later changes are
				// reported.
				if (!isInitialStickyBroadcast) {
					(target as CapabilitiesListener).onChanged(
						Capabilities.fromIntent(receiverContext, receiverIntent, target.attributes, target.device)
					)
				}
			}
			else -> if (receiverIntent.action == "android.intent.action.MEDIA_BUTTON") {
				// Only media-button intents that carry a KeyEvent are forwarded to the controller.
				@Suppress("DEPRECATION")
				val keyEvent = receiverIntent.getParcelableExtra<KeyEvent>("android.intent.extra.KEY_EVENT")
				if (keyEvent != null) {
					(((target as PlayerService).session.binding as PlaybackBinding).holder as ControllerHolder)
						.controller.dispatchMediaButtonEvent(keyEvent)
				}
			}
		}
	}
}
