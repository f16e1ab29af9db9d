/*
 * Runs one of several unrelated small jobs, picked by an integer code, against an untyped target
 * that each branch casts to the type it expects. A code with no branch of its own falls to the
 * last case, which delivers null to a RequestHolder, so a code paired with the wrong target fails
 * with a ClassCastException. The secondary constructor wraps a player message under code 21. The
 * keep-alive branch blocks in a loop that writes silence to an AudioTrack for as long as
 * WidgetHelper's shared flag and track reference still point at that track, so stopping it depends
 * on those fields changing elsewhere.
 */
package app.task

import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.analytics.AnalyticsDispatcher
import app.analytics.MediaEvent
import app.audio.UsbAudioStream
import app.audio.WidgetHelper
import app.choreographer.FrameCallbackType
import app.choreographer.FrameScheduler
import app.delegate.ActivityDelegate
import app.drm.PendingRequest
import app.drm.RequestHolder
import app.endicon.PopupController
import app.endicon.PopupState
import app.media.AudioHandler
import app.media.AudioSessionTask
import app.media.ErrorLogger
import app.media.TelephonyHolder
import app.network.NetworkMonitorHolder
import app.player.NoisyAudioCallback
import app.player.PlayerException
import app.player.PlayerInternals
import app.player.PlayerMessage
import app.player.PlayerSession
import app.react.HostDelegate
import app.sink.OutputSink
import app.surface.SurfaceController
import app.surface.SurfaceRootView
import app.sync.OneShotTask
import app.system.AudioSessionFactory
import app.timers.FramePostTask
import app.timers.TimerQueue
import app.timers.TimerScheduler
import app.window.WindowTweaks
import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.runtime.ReactHostImpl
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.common.base.Ascii
import com.pridenex.MainApplication
import com.pridenex.UsbFsNative
import java.util.Locale

/**
 * Runs one of several small tasks, chosen by [taskId], on [target].
 */
class DispatchRunnable(val taskId: Int, val target: Any?) : Runnable {

    // Delivers a player message on the thread that runs this task.
    constructor(internals: PlayerInternals, message: PlayerMessage) : this(21, message)

    /**
     * Nothing checks that taskId and target belong together; each branch trusts the pairing chosen
     * at construction.
     */
    override fun run() {
        when (taskId) {
            // The saved state is cleared after it is restored, so a second run on the same holder
            // passes null to restore.
            0 -> { val fragment = target as FragmentHolder; fragment.viewOwner.savedStateController.restore(fragment.savedViewState); fragment.savedViewState = null }
            // This call does not return until the keep-alive loop ends, so it occupies whatever
            // thread runs this task.
            1 -> runKeepAliveLoop(target as AudioTrack)
            2 -> (target as UsbAudioStream).runFeedback()
            8 -> {
                val task = target as OneShotTask
                // Checking done under the task's own lock keeps two runs of this branch from both
                // calling finish.
                synchronized(task) {
                    if (!task.done) {
                        task.finish()
                    }
                }
            }
            10 -> {
                // If the view is no longer referenced nothing happens; otherwise it is emptied and
                // its id set to View.NO_ID (-1).
                val rootView = (target as SurfaceController).viewRef.get()
                if (rootView != null) {
                    rootView.removeAllViews()
                    rootView.id = -1
                }
            }
            11 -> {
                val delegate = target as ActivityDelegate
                val moduleName = delegate.mainComponentName as String?
                val activity = delegate.activity as ReactActivity

                val window = activity.window
                // The window is null when the activity is not yet attached, and the tweaks are
                // applied only when enabled.
                if (window != null && WindowTweaks.enabled) {
                    WindowTweaks.applyTo(window)
                }

                // With the bridgeless flag off, this branch stops here with a RuntimeException
                // after the cast confirms a ReactApplication.
                if (!ReactFeatureFlags.enableBridgelessArchitecture) {
                    activity.application as ReactApplication
                    throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")
                }
                // The new HostDelegate is stored on the delegate before any surface exists, and
                // the lookup further down reads it back from there.
                val hostDelegate = HostDelegate(activity,
                    (activity.application as MainApplication).reactHost.value as ReactHost)
                val context = hostDelegate.activity
                delegate.reactDelegate = hostDelegate
                if (ReactFeatureFlags.enableBridgelessArchitecture) {
                    val host = hostDelegate.reactHost
                    // A surface is built only if the host delegate has none; view and host are
                    // attached before it is stored, and start runs whether it was just built or
                    // already present.
                    if (hostDelegate.surface == null && host != null) {
                        val hostImpl = host as ReactHostImpl
                        val surface = SurfaceController(context, moduleName, null)
                        val surfaceView = SurfaceRootView(context, surface)
                        surfaceView.setShouldLogContentAppeared(true)
                        surface.attachView(surfaceView)
                        surface.attachHost(hostImpl)
                        hostDelegate.surface = surface
                    }
                    val surface = hostDelegate.surface
                    if (surface != null) {
                        surface.start()
                    }
                } else {
                    if (hostDelegate.rootView != null) {
                        throw IllegalStateException("Cannot loadApp while app is already running.")
                    }
                    val rootView = ReactRootView(context)
                    rootView.setIsFabric(hostDelegate.fabricEnabled)
                    hostDelegate.rootView = rootView
                }
                val current = delegate.reactDelegate as HostDelegate
                val view: ReactRootView? = if (ReactFeatureFlags.enableBridgelessArchitecture) {
                    val surface = current.surface
                    if (surface != null) surface.viewRef.get() else null
                } else {
                    current.rootView
                }
                // The view may be null if no surface or root view was set up.
                activity.setContentView(view)
            }
            13 -> {
                val holder = target as TelephonyHolder
                // A missing monitor makes this branch a no-op.
                val monitor = holder.listenerRef.get() as NetworkMonitorHolder?
                if (monitor != null) {
                    val networkType = holder.networkObserver.currentNetworkType()
                    val meter = monitor.meter
                    synchronized(meter) {
                        val previousType = meter.networkType
                        // Proceeds only when no type is stored yet (0) or resets are allowed, and
                        // the type changed or no country is known. Example: stored 0, new 2, no
                        // country: proceeds; stored 2 with resetOnNetworkChange false: skipped.
                        if ((previousType == 0 || meter.resetOnNetworkChange) &&
                            (previousType != networkType || meter.countryCode == null)) {
                            meter.networkType = networkType
                            // For types 1, 0 and 8 only the stored type changes; any other type
                            // also resets the estimate and counters.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                // The country is resolved once: the telephony network country if
                                // non-empty, else the default locale's country, upper-cased with
                                // ASCII-only rules.
                                if (meter.countryCode == null) {
                                    val context = meter.context
                                    val telephonyManager =
                                        if (context != null) context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? else null
                                    val networkCountryIso = telephonyManager?.networkCountryIso
                                    meter.countryCode =
                                        if (telephonyManager != null && !TextUtils.isEmpty(networkCountryIso)) {
                                            Ascii.toUpperCase(networkCountryIso)
                                        } else {
                                            Ascii.toUpperCase(Locale.getDefault().country)
                                        }
                                }
                                meter.bitrateEstimate = meter.initialBitrateFor(networkType)
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                // Elapsed time counts only while streams are active. Example:
                                // sample start 10000 and now 12500 gives 2500; with no streams it
                                // is 0.
                                val sampleElapsedMs =
                                    if (meter.streamCount > 0) (elapsedRealtime - meter.sampleStartMs).toInt() else 0
                                // The partial sample is reported before the counters below are
                                // zeroed, so moving this call later would report zeros.
                                meter.reportBandwidthSample(meter.sampleBytes, meter.bitrateEstimate, sampleElapsedMs)
                                meter.sampleStartMs = elapsedRealtime
                                meter.sampleBytes = 0L
                                meter.totalElapsedMs = 0L
                                meter.totalBytes = 0L
                                // The percentile estimator is emptied so old samples do not mix
                                // with those of the new network type.
                                val percentile = meter.percentile
                                percentile.samples.clear()
                                percentile.sortOrder = -1
                                percentile.nextSampleIndex = 0
                                percentile.totalWeight = 0
                            }
                        }
                    }
                }
            }
            14 -> {
                val scheduler = target as TimerScheduler
                // Throws unless called on the UI thread, where the frame callback is read.
                UiThreadUtil.assertOnUiThread()
                scheduler.frameCallback.cancelled = true
            }
            15 -> {
                val task = target as FramePostTask
                // The posted flag makes repeated runs post the frame callback at most once; this
                // branch and the next differ only in the owner type.
                if (!task.posted) {
                    task.posted = true
                    val frameScheduler = FrameScheduler.instance
                        ?: throw IllegalStateException("ReactChoreographer needs to be initialized.")
                    frameScheduler.postFrameCallback(FrameCallbackType.TIMERS_EVENTS, (task.owner as TimerScheduler).frameCallback)
                }
            }
            16 -> {
                val task = target as FramePostTask
                if (!task.posted) {
                    task.posted = true
                    val frameScheduler = FrameScheduler.instance
                        ?: throw IllegalStateException("ReactChoreographer needs to be initialized.")
                    frameScheduler.postFrameCallback(FrameCallbackType.TIMERS_EVENTS, (task.owner as TimerQueue).frameCallback)
                }
            }
            17 -> (target as Callback).invoke(true)
            19 -> {
                val callback = target as NoisyAudioCallback
                // The player is changed only while the receiver is still registered.
                if (callback.receiver.registered) {
                    callback.listener.player.applyPlayWhenReady(3, false)
                }
            }
            20 -> {
                val session = target as PlayerSession
                val sessionState = session.audioSessionState
                val context = session.context
                // A fresh id is stored on every run, but the task is posted only if the handler's
                // looper thread is alive; otherwise the id is kept and the task dropped.
                val sessionId = AudioSessionFactory.audioManager(context).generateAudioSessionId()
                sessionState.sessionId = sessionId
                val task = AudioSessionTask(sessionState, sessionId, 0)
                val audioHandler = sessionState.handler as AudioHandler
                if (audioHandler.handler.looper.thread.isAlive) {
                    audioHandler.post(task)
                }
            }
            21 -> {
                val msg = target as PlayerMessage
                try {
                    // The empty block waits until no other thread holds the message's lock before
                    // delivering.
                    synchronized(msg) {}
                    try {
                        msg.target.handleMessage(msg.type, msg.payload)
                    } finally {
                        // The message is marked processed even when the handler throws.
                        msg.markAsProcessed(true)
                    }
                    return
                } catch (t: PlayerException) {
                    ErrorLogger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", t)
                    throw RuntimeException(t)
                }
            }
            22 -> {
                val dispatcher = target as AnalyticsDispatcher
                // The event is sent before the listeners are released, so they still receive it.
                dispatcher.sendEvent(dispatcher.currentEventTime(), 1028, MediaEvent(11))
                dispatcher.listeners.release()
            }
            23 -> (target as PopupController).animateIcon(true)
            24 -> {
                val state = target as PopupState
                val isShown = state.autoComplete.isPopupShowing
                state.updateEndIcon(isShown)
                state.popupShowing = isShown
            }
            26 -> {
                val sink = target as OutputSink
                // The output is reset once idle time reaches 300000 ms (five minutes); 299999
                // leaves it alone.
                if (sink.idleDurationMs >= 300000L) {
                    sink.output.reset()
                    sink.idleDurationMs = 0L
                }
            }
            28 -> {
                val request = target as PendingRequest
                // The released flag makes a second run a no-op; the session, if any, is released
                // before the request leaves its owner's list.
                if (!request.released) {
                    val session = request.session
                    if (session != null) {
                        session.release(request.dispatcher)
                    }
                    request.owner.pendingRequests.remove(request)
                    request.released = true
                }
            }
            else -> (target as RequestHolder).deliver(null)
        }
    }

    private fun runKeepAliveLoop(track: AudioTrack) {
        // 9600 zero-valued 16-bit samples form one block of silence.
        val bufferSize = 9600
        val silence = ShortArray(bufferSize)
        // The identity check stops the loop once another track replaces this one, even if
        // keep-alive stays active.
        while (WidgetHelper.keepAliveActive && WidgetHelper.keepAliveTrack === track) {
            var written = -1
            try {
                // A blocking write returns after the block is queued; any failure is swallowed and
                // leaves written at -1.
                written = track.write(silence, 0, bufferSize, AudioTrack.WRITE_BLOCKING)
            } catch (e: Throwable) {
            }
            // A successful write goes straight on to the next block without sleeping.
            if (written > 0) {
                continue
            }
            // The state is checked again before sleeping so a stop request is not delayed by 100
            // ms.
            if (!WidgetHelper.keepAliveActive || WidgetHelper.keepAliveTrack !== track) {
                break
            }
            try {
                // An interrupt during the pause ends the loop entirely.
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                return
            }
            try {
                if (!WidgetHelper.keepAliveActive || WidgetHelper.keepAliveTrack !== track) {
                    continue
                }
                // A playing track, or a failure reading its state, leads back to writing.
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    continue
                }
            } catch (e: Throwable) {
                continue
            }
            try {
                // A stopped or paused track is restarted; failures are ignored and the loop tries
                // writing again.
                track.play()
            } catch (e: Throwable) {
            }
        }
    }
}
