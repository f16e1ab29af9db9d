package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import compat.DeviceGain
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Optional finer volume steps: PrideNex's 100-step level mapped across Android's own volume.
 *
 * Android's volume is stepped to an index at or above the target, and the remaining distance
 * (target dB - Android-at-that-index dB) is applied as a never-positive trim in PrideNex.
 * Through PrideNex's USB driver, or with bit-perfect output, there is no trim and Android's
 * volume takes the index nearest the target.
 *
 * The level, the Android volume it was set at and any held trim are persisted, so enabling
 * again at the same Android volume resumes the same level.
 */
object FineVolume {
    @JvmField @Volatile var enabled = false
    @JvmField @Volatile var level = 100
    @JvmField @Volatile var bitPerfect = false
    @JvmField @Volatile var listener: ((Int, Boolean) -> Unit)? = null

    private var context: Context? = null
    private var watching = false
    private var settleUntil = 0L
    private val lock = Any()
    @JvmField val handler = Handler(Looper.getMainLooper())
    private var androidIndex = -1
    private var outputType = -1
    // The level the user actually set, the Android volume chosen for it and the trim used there.
    private var heldLevel = -1
    private var heldIndex = -1
    private var heldTrim = 0.0

    fun setEnabled(context: Context, enabled: Boolean, bitPerfect: Boolean) {
        synchronized(lock) {
            if (this.context == null) {
                // Kept as the application context and set only once.
                this.context = context.applicationContext
            }
            this.bitPerfect = bitPerfect
            // A call with the same state still reapplies the level, since bitPerfect may have
            // changed.
            if (enabled == this.enabled) {
                if (enabled) {
                    applyLevel()
                }
                return
            }
            this.enabled = enabled
            if (!enabled) {
                unapplyBackToAndroid()
                return
            }
            watchAndroidVolume()
            val manager = audioManager() ?: return
            androidIndex = androidVolume(manager, maxAndroidVolume(manager))
            outputType = outputType(manager)
            restoreTrackedPosition(manager)
            applyLevel()
        }
    }

    fun setLevel(newLevel: Int) {
        synchronized(lock) {
            if (!enabled) {
                return
            }
            level = newLevel.coerceIn(0, 100)
            applyLevel()
        }
        listener?.invoke(level, false)
    }

    fun status(): Map<String, Any?> {
        synchronized(lock) {
            val manager = audioManager()
            val max = manager?.let(::maxAndroidVolume) ?: 15
            val index = if (manager != null) androidVolume(manager, max) else 0
            val levelDb = when {
                enabled && level > 0 && outputDb.isFinite() -> outputDb
                // Silence is reported as -120 dB rather than negative infinity.
                level <= 0 -> -120.0
                else -> levelToDb(level)
            }
            val path = when {
                UsbOutput.isOpen() -> "driver"
                isBitPerfect() -> "android"
                else -> "mixed"
            }
            return mapOf(
                "enabled" to enabled,
                "level" to level,
                "steps" to 100,
                "androidIndex" to index,
                "androidMax" to max,
                "trimDb" to AudioSupport.outputTrimDb,
                "levelDb" to levelDb,
                "path" to path,
            )
        }
    }

    // Volume keys move PrideNex's level one step; with bit-perfect output they move Android's
    // volume one step instead. Outside the normal audio mode the keys are left to Android.
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (!enabled) {
            return false
        }
        val delta = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> 1
            KeyEvent.KEYCODE_VOLUME_DOWN -> -1
            else -> return false
        }
        val mode = try {
            audioManager()?.mode
        } catch (_: Throwable) {
            null
        }
        if (mode != null && mode != AudioManager.MODE_NORMAL) {
            return false // calls and ringing keep Android's own volume keys
        }
        // Key-up and repeat actions are consumed without acting, so Android never sees half of a
        // press handled here; the mode check above runs first so in a call both halves go to
        // Android.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return true
        }
        synchronized(lock) {
            // Rechecked under the lock, since enabled can change after the first check.
            if (!enabled) {
                return true
            }
            val manager = audioManager() ?: return true
            if (isBitPerfect()) {
                val max = maxAndroidVolume(manager)
                val step = (androidVolume(manager, max) + delta).coerceIn(0, max)
                level = levelForDb(dbForIndex(manager, step, max, outputType(manager)))
                // Held at this step so applyLevel keeps it; levelForDb rounds, and the nearest
                // index for the rounded level could otherwise land on a neighbouring step.
                setHeld(0.0, level, step)
            } else {
                level = (level + delta).coerceIn(0, 100)
            }
            applyLevel()
        }
        // Listeners are called outside the lock.
        listener?.invoke(level, true)
        return true
    }

    fun refresh() {
        synchronized(lock) {
            if (enabled) {
                applyLevel()
            }
        }
    }

    private fun applyLevel() {
        val manager = audioManager() ?: return
        val max = maxAndroidVolume(manager)
        val targetDb = levelToDb(level)
        outputType = outputType(manager)
        fun dbAt(index: Int) = dbForIndex(manager, index, max, outputType)

        // A level the user set keeps the Android volume that was chosen for it.
        val held = level > 0 && level == heldLevel && heldIndex in 1..max
        val usb = UsbOutput.isOpen()
        val bp = isBitPerfect()

        val index = when {
            level <= 0 -> 0
            held -> heldIndex
            // Without a trim the nearest Android index is the closest match
            usb || bp -> nearestAndroidIndex(manager, max, outputType, targetDb)
            // otherwise the lowest index at or above the target, trimmed down in PrideNex
            else -> (1..max).firstOrNull { dbAt(it) >= targetDb - 0.01 } ?: max
        }
        if (androidVolume(manager, max) != index) {
            // Recorded before setStreamVolume so that the volume broadcast this call triggers
            // finds the index unchanged and is ignored in onAndroidVolumeChanged instead of
            // recomputing the level.
            androidIndex = index
            try {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
            } catch (e: Throwable) {
                log("Android refused volume $index/$max: $e")
            }
        }
        // If Android holds less than the index asked for, the level follows Android's volume.
        val actual = androidVolume(manager, max)
        androidIndex = actual
        var settledByReality = false
        // Android kept a lower index than asked, so the level is taken from the index it holds and
        // no trim is added on top.
        if (actual < index) {
            level = levelForDb(dbAt(actual))
            setHeld(0.0, level, actual)
            settledByReality = true
        }
        val actualDb = dbAt(actual)
        val trim = when {
            usb || bp -> 0.0
            level <= 0 -> 0.0
            settledByReality -> 0.0
            // a held level keeps the trim it was set with
            held -> heldTrim.coerceIn(-60.0, 0.0)
            else -> (targetDb - actualDb).coerceIn(-60.0, 0.0)
        }.let { if (it.isFinite()) it else 0.0 }
        AudioSupport.outputTrimDb = trim.coerceIn(-120.0, 0.0)
        outputDb = when {
            level <= 0 -> Double.NEGATIVE_INFINITY
            // Through the USB driver the output is reported as the target dB itself.
            usb -> levelToDb(level)
            else -> actualDb + AudioSupport.outputTrimDb
        }
        if (usb) {
            UsbOutput.updateVolume()
        }
        // The hold is persisted only when it belongs to the index Android actually holds now.
        val freshlyHeld = level > 0 && level == heldLevel && heldIndex == actual
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putInt(KEY_LEVEL, level)
            ?.putInt(KEY_INDEX, actual)
            // The hold belongs to this exact Android position; persisted alongside it so a
            // restart at the same place resumes on the same finer level.
            ?.putInt(KEY_HELD_INDEX, if (freshlyHeld) heldIndex else -1)
            ?.putFloat(KEY_HELD_TRIM, if (freshlyHeld) heldTrim.toFloat() else 0f)
            ?.apply()
        val path = when {
            usb -> "through PrideNex's USB driver"
            bp -> "Android's volume $actual/$max; bit-perfect output takes no finer step"
            else -> "Android's volume $actual/$max and ${"%.2f".format(Locale.US, AudioSupport.outputTrimDb)} dB in PrideNex"
        }
        val db = if (level <= 0) {
            "silent"
        } else {
            "%.1f dB".format(Locale.US, outputDb)
        }
        log("level $level of 100 ($db): $path")
    }

    private fun unapplyBackToAndroid() {
        val manager = audioManager()
        val usb = UsbOutput.isOpen()
        // Without the trim, Android's volume moves to the index nearest the level last heard.
        if (manager != null
            && !usb
            && AudioSupport.outputTrimDb != 0.0
        ) {
            val max = maxAndroidVolume(manager)
            val index = if (level <= 0) 0 else nearestAndroidIndex(manager, max, outputType(manager), outputDb)
            if (androidVolume(manager, max) != index) {
                try {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
                } catch (_: Throwable) {
                    // Android's volume stays where it is
                }
            }
        }
        AudioSupport.outputTrimDb = 0.0
        log("off: Android's own volume steps")
        UsbOutput.updateVolume()
    }

    // Enabling again at the Android volume last saved resumes the saved level; at any other
    // Android volume the level follows Android's current volume.
    private fun restoreTrackedPosition(manager: AudioManager) {
        val preferences = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val savedLevel = preferences?.getInt(KEY_LEVEL, -1) ?: -1
        if (preferences != null
            && savedLevel in 0..100
            && preferences.getInt(KEY_INDEX, -1) == androidIndex
        ) {
            level = savedLevel
            // the held trim applies only at the Android volume it was saved for
            if (preferences.getInt(KEY_HELD_INDEX, -1) == androidIndex) {
                setHeld(preferences.getFloat(KEY_HELD_TRIM, 0f).toDouble(), savedLevel, androidIndex)
            } else {
                heldLevel = -1
            }
        } else {
            level = levelForDb(dbForIndex(manager, androidIndex, maxAndroidVolume(manager), outputType))
            setHeld(0.0, level, androidIndex)
        }
        log("on: level $level of 100 (Android's volume $androidIndex/${maxAndroidVolume(manager)})")
    }

    private fun watchAndroidVolume() {
        val context = context ?: return
        // Receivers are registered once; watching is never cleared, so enabling again does not
        // register twice.
        if (watching) {
            return
        }
        watching = true
        val receiver = app.audio.AudioEventReceiver(0)
        try {
            val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
            if (Build.VERSION.SDK_INT >= 33) {
                ApiWrappers.registerReceiver(context, receiver, filter)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
        } catch (e: Throwable) {
            log("could not watch Android's volume: $e")
        }
        // output changes are ignored for 1.5 s after watching starts
        settleUntil = SystemClock.elapsedRealtime() + 1500
        try {
            audioManager()?.registerAudioDeviceCallback(app.audio.AudioDeviceListener(), handler)
        } catch (e: Throwable) {
            log("could not watch the outputs: $e")
        }
    }

    // Follows a change of Android's volume, or of the output in use, into PrideNex's level.
    fun onAndroidVolumeChanged(fromOutput: Boolean) {
        // Registering the device callback reports the outputs already connected as added; the 1.5
        // s window keeps that burst from resetting the level just restored.
        if (fromOutput && SystemClock.elapsedRealtime() < settleUntil) {
            return
        }
        var changed = false
        synchronized(lock) {
            if (!enabled) {
                return
            }
            val manager = audioManager() ?: return
            val max = maxAndroidVolume(manager)
            val now = androidVolume(manager, max)
            val newType = outputType(manager)
            // Dropping unchanged indexes also drops the echo of applyLevel's own setStreamVolume;
            // an output change still counts when the output type differs even at the same index.
            if (now == androidIndex && (!fromOutput || newType == outputType)) {
                return
            }
            val trim = AudioSupport.outputTrimDb
            val old = androidIndex
            val oldLevel = level
            androidIndex = now
            outputType = newType
            // Only a one-step move strictly between silent and the top, with a trim already in
            // place, keeps it; at the top the step is 0 dB and at index 0 there is nothing to
            // trim.
            if (!fromOutput && abs(now - old) == 1 && now in 1 until max && trim < 0.0
                && !UsbOutput.isOpen() && !isBitPerfect()
            ) {
                // A single step of Android's volume keeps the trim in place
                level = levelForDb(dbForIndex(manager, now, max, newType) + trim)
                setHeld(trim, level, now)
            } else {
                level = levelForDb(dbForIndex(manager, now, max, newType))
                setHeld(0.0, level, now)
            }
            applyLevel()
            log("Android's volume is $now/$max${if (fromOutput) " on the output now in use" else ""}: level $level")
            changed = level != oldLevel
        }
        if (changed) {
            listener?.invoke(level, false)
        }
    }

    private fun audioManager() = (context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)

    private fun maxAndroidVolume(manager: AudioManager): Int =
        (try {
            manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Throwable) {
            15
        }).coerceAtLeast(1)

    private fun androidVolume(manager: AudioManager, max: Int): Int =
        (try {
            manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Throwable) {
            // If the volume cannot be read, max is assumed.
            max
        }).coerceIn(0, max)

    private fun outputType(manager: AudioManager): Int =
        try {
            (AudioReport.pickOutputDevice(manager)?.type)
        } catch (e: Throwable) {
            null
        } ?: AudioDeviceInfo.TYPE_BUILTIN_SPEAKER

    private fun dbForIndex(manager: AudioManager, index: Int, max: Int, outType: Int): Double {
        if (index <= 0) return Double.NEGATIVE_INFINITY
        if (index >= max) return 0.0
        // The curve is rebuilt only when the output type or the number of Android steps changes.
        if (curveType != outType || curve.size != max + 1) {
            val fresh = DoubleArray(max + 1)
            for (step in fresh.indices) {
                fresh[step] = when {
                    step <= 0 -> Double.NEGATIVE_INFINITY
                    step >= max -> 0.0
                    else -> {
                        val measured = if (Build.VERSION.SDK_INT >= 28) try {
                            val value = DeviceGain.volumeDb(manager, step, outType)
                            val top = DeviceGain.volumeDb(manager, max, outType)
                            // Measurements are taken relative to the top index, so max is 0 dB and
                            // every lower step is at or below it.
                            if (value.isFinite() && top.isFinite() && value <= top) value - top else null
                        } catch (_: Throwable) {
                            null
                        } else null
                        // Fallback when no measurement: the step's share of max as a level, e.g.
                        // step 3 of 15 is level 20, -40 dB.
                        measured ?: levelToDb((step * 100.0 / max).roundToInt().coerceIn(1, 100))
                    }
                }
            }
            curve = fresh
            curveType = outType
        }
        return curve[index]
    }

    private fun nearestAndroidIndex(manager: AudioManager, max: Int, outType: Int, targetDb: Double): Int =
        (1..max).minBy { abs(dbForIndex(manager, it, max, outType) - targetDb) }

    private var curve = DoubleArray(0)
    private var curveType = -1

    private var outputDb = 0.0

    private fun setHeld(trim: Double, level: Int, index: Int) {
        heldTrim = trim
        heldLevel = level
        heldIndex = index
    }

    private fun isBitPerfect() = bitPerfect && !UsbOutput.isOpen()

    private fun log(message: String) = AudioReport.log("FineVolume", message)

    fun levelToDb(level: Int): Double = when {
        level <= 0 -> Double.NEGATIVE_INFINITY
        level >= 100 -> 0.0
        // Pieces meet: level 1 is -58 dB, 20 is -40 dB, 60 is -17 dB and 99 is -0.425 dB, so the
        // curve is continuous and rises with the level.
        level <= 20 -> -58.0 + (level - 1) * 0.9473684210526315
        level <= 60 -> -40.0 + (level - 20) * 0.575
        else -> -17.0 + (level - 60) * 0.425
    }

    private fun levelForDb(db: Double): Int {
        // Silence (negative infinity) and NaN both map to level 0.
        if (db.isInfinite() || db.isNaN()) {
            return 0
        }
        // Nearest of the 100 levels; on a tie minBy keeps the lower level. Any finite dB at or
        // above 0 gives 100.
        return (1..100).minBy { abs(levelToDb(it) - db) }
    }

    private class AudioEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_MUSIC) {
                return
            }
            onAndroidVolumeChanged(fromOutput = false)
        }
    }

    private class AudioDeviceListener : android.media.AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>?) =
            onAndroidVolumeChanged(fromOutput = true)
        override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>?) =
            onAndroidVolumeChanged(fromOutput = true)
    }

    private const val PREFS = "pridenex_fine_volume"
    private const val KEY_LEVEL = "level"
    private const val KEY_INDEX = "index"
    private const val KEY_HELD_INDEX = "heldIndex"
    private const val KEY_HELD_TRIM = "heldTrim"
}
