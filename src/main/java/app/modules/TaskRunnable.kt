/*
 * Packs a target, an argument and an integer kind into one Runnable, so many small deferred jobs
 * share a single class. run() picks a branch by kind and casts both stored values to the types
 * that branch expects, so a mismatched kind and value pair fails with ClassCastException only when
 * the job runs. The branches cover media loading, surface and video-size updates, player state
 * reconciliation, background-priority and serial execution, future chaining, receiver registration
 * and metrics reporting. Any kind with no branch of its own, such as 4, 9, 17, 22, 25 or anything
 * above 28, falls to the playback-error metrics branch.
 */
package app.modules

import android.content.Context
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.TrackChangeEvent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import android.view.Surface
import app.analytics.EventCollector
import app.analytics.MetricsApi
import app.analytics.MetricsListener
import app.audio.AudioReport
import app.audio.MultiActionReceiver
import app.audio.ReplayGainHelper
import app.audio.TestResult
import app.audio.UsbDacTester
import app.bridge.ListenerBridge
import app.common.AudioReady
import app.common.Checks
import app.common.HandlerWrapper
import app.common.NetworkTypeTracker
import app.common.StateUpdate
import app.common.ValueConsumer
import app.completion.CompletionSource
import app.component.ComponentEvent
import app.component.ComponentTask
import app.dispatch.ComponentHandle
import app.dispatch.SerialRunner
import app.event.SinkEvent
import app.extractor.SeekInfo
import app.function.Mapper
import app.icon.IconView
import app.media.DeviceDescription
import app.media.TimelineInfo
import app.media.VideoDimensions
import app.player.IndexedEvent
import app.player.MediaHolder
import app.player.PlaybackState
import app.player.PlayerComponent
import app.player.PlayerCore
import app.player.PlaylistTimeline
import app.player.VideoSizeEvent
import app.render.RenderListener
import app.render.RenderTarget
import app.sink.EventSink
import app.source.ExtractorOutputHandler
import app.state.StateHolder
import app.system.AudioSessionFactory
import app.surface.TextureSurfaceOwner
import app.task.TaskItem
import app.tasks.PendingResult
import app.tasks.ResultForwarder
import app.typeface.FontCallback
import app.ui.DispatchFunction
import app.update.PlaybackUpdate
import app.video.VideoListenerHolder
import app.view.ViewStates
import app.work.PriorityExecutor
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.modules.blob.BlobModule
import com.facebook.react.modules.devloading.DevLoadingModule
import com.facebook.react.runtime.ReactHostImpl
import com.pridenex.MediaStoreModule
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds values fixed at construction; kind alone decides which branch of run() is taken and
 * therefore what target and argument must be.
 */
class TaskRunnable(
    val target: Any?,
    val argument: Any?,
    val kind: Int,
) : Runnable {
    // The third value is accepted but not kept.
    constructor(target: Any?, argument: Any?, extra: Any?, kind: Int) : this(target, argument, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val target = target as UriLoader
                val argument = argument as Uri
                // The loading flag is cleared before load is called, so load sees the loader as
                // not loading.
                target.loading = false
                target.load(argument)
            }
            // The nullable cast lets a null typeface reach the callback.
            1 -> (target as FontCallback).onFontLoaded(argument as Typeface?)
            2 -> (target as ValueConsumer).accept(argument)
            3 -> (target as ExtractorOutputHandler).onSeekInfo(argument as SeekInfo)
            5 -> {
                val target = target as VideoListenerHolder
                val argument = argument as VideoDimensions
                (target.owner as RenderTarget).videoListener.onVideoSizeChanged(argument)
            }
            6 -> {
                val target = target as ListenerBridge
                val argument = argument as VideoDimensions
                val delegate = target.delegate as RenderListener
                val player = (delegate as PlayerComponent).player
                // The size is stored on the player before listeners hear event 25, so a listener
                // that reads player.videoSize sees the new value.
                player.videoSize = argument
                player.listeners.send(25, VideoSizeEvent(argument))
            }
            7 -> {
                val target = target as ListenerBridge
                val argument = argument as DeviceDescription
                val delegate = target.delegate as RenderListener
                val player = (delegate as PlayerComponent).player
                player.deviceInfo = argument
                val collector = player.analytics as EventCollector
                // Reports code 1017 with an IndexedEvent of 27, stamped with the collector's own
                // current event time.
                collector.report(collector.currentEventTime(), 1017, IndexedEvent(27))
            }
            8 -> {
                val target = target as TextureSurfaceOwner
                val argument = argument as SurfaceTexture
                // The old texture and surface are kept aside and released only after every player
                // has been switched to the new surface, so no player is left pointing at a
                // released surface in between.
                val oldSurfaceTexture = target.texture
                val oldSurface = target.surface
                val surface = Surface(argument)
                target.texture = argument
                target.surface = surface
                (target.listeners as CopyOnWriteArrayList<PlayerComponent>).forEach { it.player.setSurface(surface) }
                oldSurfaceTexture?.release()
                oldSurface?.release()
            }
            10 ->
                run {
                    val target = target as PriorityExecutor
                    val argument = argument as Runnable
                    try {
                        // Drops the current thread to background priority; any failure is
                        // swallowed so the job still runs, and the priority is not restored
                        // afterwards.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    } catch (ignored: Throwable) {
                    }
                    argument.run()
                }
            11 -> (target as IconView).setIcon(argument as Drawable?)
            12 -> {
                val target = target as ComponentHandle
                val argument = argument as ComponentEvent
                // The event is not handled here; it is wrapped with its handle and posted so the
                // dispatcher processes it later.
                target.dispatcher.post(ComponentTask(argument, target))
            }
            13 ->
                run {
                    val stack = target as ArrayList<Any?>
                    val argument = argument as TaskItem
                    // The item is removed before its state is applied, so a second run with the
                    // same item finds it gone and does nothing; remove drops only the first equal
                    // entry.
                    if (stack.contains(argument)) {
                        stack.remove(argument)
                        ViewStates.applyState(argument.state, argument.owner.view)
                    }
                }
            14 -> MediaStoreModule.runRequest(target as MediaStoreModule, argument as Promise)
            15 -> {
                val target = target as Context
                val argument = argument as String
                ReplayGainHelper.loadReplayGain(target, argument)
            }
            16 -> {
                val target = target as Context
                val argument = argument as DispatchFunction
                val result =
                    try {
                        // Any Throwable from the test becomes a failed TestResult with zero values
                        // and false, so the callback below gets a result even when the test
                        // crashes.
                        UsbDacTester.testUsbDac(target.applicationContext)
                    } catch (crash: Throwable) {
                        AudioReport.log("UsbDriver", "test crashed: $crash")
                        TestResult("the test crashed: " + (crash.message ?: crash.toString()), 0, 0, false)
                    }
                argument.invoke(result)
            }
            18 ->
                run {
                    val target = target as Callable<*>
                    val argument = argument as CompletionSource
                    val forwarder = ResultForwarder(argument, 0)
                    try {
                        val pending = target.call() as PendingResult
                        // Checking completion and adding the continuation happen under the same
                        // lock, so they are atomic with respect to any other code that takes
                        // pending.lock.
                        synchronized(pending.lock) {
                            if (pending.isCompleted()) {
                                forwarder.onComplete(pending)
                            } else {
                                pending.continuations.add(forwarder)
                            }
                            Unit
                        }
                    } catch (e: CancellationException) {
                        argument.cancel()
                    } catch (e: Exception) {
                        argument.fail(e)
                    }
                }
            19 ->
                run {
                    val target = target as SerialRunner
                    val argument = argument as Runnable
                    // The finally block makes scheduleNext run even when the job throws, so the
                    // runner moves on; the exception still propagates afterwards.
                    try {
                        argument.run()
                    } finally {
                        target.scheduleNext()
                    }
                }
            20 -> (target as EventSink).emit(argument as SinkEvent)
            21 ->
                run {
                    val target = target as Context
                    val argument = argument as AudioReady
                    // The shared audio manager, possibly null, is stored before onReady is called,
                    // so the callback can read it.
                    AudioSessionFactory.audioManager = target.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    argument.onReady()
                }
            23 -> {
                val target = target as StateHolder
                val argument = argument as Mapper
                // The mapper's result replaces the stored value, but the StateUpdate is posted
                // only while the handler's looper thread is alive; otherwise the value changes
                // with no message sent.
                val applied = argument.apply(target.value)
                target.value = applied
                val message =
                    StateUpdate(
                        target,
                        applied,
                        1,
                    )
                val wrapper = target.handler as HandlerWrapper
                if (wrapper.handler.looper.thread.isAlive) {
                    wrapper.post(message)
                }
            }
            24 ->
                run {
                    val target = target as NetworkTypeTracker
                    val argument = argument as Context
                    val filter = IntentFilter()
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    // A new receiver built with code 3 and the tracker listens for connectivity
                    // broadcasts; it is not kept here.
                    argument.registerReceiver(MultiActionReceiver(3, target), filter)
                }
            26 ->
                run {
                    val target = target as PlayerCore
                    val argument = argument as PlaybackUpdate
                    // The discontinuity is recorded even while operations remain pending, so it
                    // survives until the update that brings the count to zero; for example,
                    // pending 2 with 1 ack plus a discontinuity leaves 1 and sets the flag, and
                    // the next single ack applies it.
                    target.pendingOperations -= argument.operationAcks
                    val pending = target.pendingOperations
                    if (argument.hasDiscontinuity) {
                        target.pendingReason = argument.discontinuityReason
                        target.hasPendingDiscontinuity = true
                    }
                    if (pending == 0) {
                        val previous = (argument.state as PlaybackState).timeline
                        // Moving from a non-empty current timeline to an empty one resets the
                        // masked index to -1 and the masked position to 0.
                        if (!target.playbackState.timeline.isEmpty() && previous.isEmpty()) {
                            target.maskedIndex = -1
                            target.maskedPositionMs = 0L
                        }
                        if (!previous.isEmpty()) {
                            val queue = (previous as PlaylistTimeline).timelines.toList()
                            // Each child timeline is paired with the holder at the same index, so
                            // the counts must match before assignment.
                            Checks.check(queue.size == target.holders.size)
                            for (index in queue.indices) {
                                (target.holders[index] as MediaHolder).timeline =
                                    queue[index] as TimelineInfo
                            }
                        }
                        // A seek counts only when a discontinuity is pending and the new state's
                        // period key or start position differs from the current period key or
                        // position.
                        val detectedSeek =
                            target.hasPendingDiscontinuity &&
                                ((argument.state as PlaybackState).periodKey != target.playbackState.periodKey ||
                                    (argument.state as PlaybackState).startPositionUs != target.playbackState.positionUs)
                        // With no seek, the constant shown is passed; an empty previous timeline
                        // or a secondary period key passes the start position unchanged; otherwise
                        // the start is shifted by the period offset, so a start of 5000000 with
                        // offsetUs 1000000 gives 6000000.
                        val resumePosition =
                            if (!detectedSeek) {
                                -9223372036854775807L
                            } else if (previous.isEmpty() || (argument.state as PlaybackState).periodKey.isSecondary()) {
                                (
                                    argument.state
                                        as PlaybackState
                                ).startPositionUs
                            } else {
                                val current = (argument.state as PlaybackState).periodKey
                                val seekPosition = (argument.state as PlaybackState).startPositionUs
                                // lookup fills target.period for the current uid, so it must come
                                // before offsetUs is read.
                                previous.lookup(current.uid, target.period)
                                seekPosition + target.period.offsetUs
                            }
                        // The flag is cleared before updateState, while pendingReason is left as
                        // it is until a later discontinuity overwrites it.
                        target.hasPendingDiscontinuity = false
                        target.updateState(
                            argument.state as PlaybackState,
                            1,
                            detectedSeek,
                            target.pendingReason,
                            resumePosition,
                            -1,
                            false,
                        )
                    }
                }
            27 -> {
                val target = target as MetricsListener
                val argument = argument as TrackChangeEvent
                // Forwards the event to the metrics API under the listener's session.
                MetricsApi.reportTrackChange(target.session, argument)
            }
            28 -> {
                val target = target as MetricsListener
                val argument = argument as NetworkEvent
                MetricsApi.reportNetwork(target.session, argument)
            }
            else -> {
                // Catches every kind without its own branch, so the casts below fail at run time
                // for any of those kinds that carries other values.
                val target = target as MetricsListener
                val argument = argument as PlaybackErrorEvent
                MetricsApi.reportPlaybackError(target.session, argument)
            }
        }
    }
}
