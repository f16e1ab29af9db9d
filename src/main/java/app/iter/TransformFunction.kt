/*
 * Packs many unrelated one-argument functions into one class, with the body picked by the kind
 * fixed at construction. Each branch casts its argument to the type that branch expects, so an
 * argument of another type throws ClassCastException. Some branches return Boolean, some run a
 * side effect such as logging or queuing a tag lookup and return Unit, and the AltSetting branches
 * return numbers that work as ordering keys.
 */
package app.iter

import android.media.AudioMixerAttributes
import app.audio.AltSetting
import app.audio.AudioReport
import app.audio.LyricsExtractor
import app.audio.ReplayGainHelper
import app.audio.HeaderReader
import app.audio.TrackLabel
import app.audio.UsbDacTester
import app.audio.UsbOutput
import app.modules.TaskRunnable
import app.ui.ActivityComponent
import app.ui.ActivityState
import app.ui.Component
import android.media.AudioDeviceInfo
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.pridenex.AudioOutputModule
import com.pridenex.BitPerfectModule
import com.pridenex.MediaStoreModule
import com.pridenex.NativeAudioDecoderModule
import java.util.TreeSet
import kotlin.random.Random

/**
 * One-argument function whose behaviour is selected by [kind].
 */
class TransformFunction(val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> Random.nextInt() + 0x10000
        1 -> (value as Component).key()
        2 -> (value as ActivityComponent).host().activityState == ActivityState.INACTIVE
        // Returns the same constant whatever the argument is.
        3 -> 0f
        4 -> AudioOutputModule.deviceName(value as AudioDeviceInfo)
        5 -> AudioReport.channelMaskName(value as Int)
        // Negative ints print as two's complement, so -1 becomes "0xffffffff".
        6 -> "0x" + Integer.toHexString(value as Int)
        7 -> BitPerfectModule.mixerName(value as AudioMixerAttributes)
        8 -> BitPerfectModule.encodingLabel(value as Int)
        9 -> BitPerfectModule.channelMaskLabel(value as Int)
        10 -> {
            val line = value as Pair<Long, StringBuilder>
            val ts = line.first
            val text = line.second
            // Adding 5 rounds to the nearest ten units before dividing. Example: ts 83456 gives hundredths
            // 8346, so the parts are 1, 23 and 46, as in "[01:23.46]".
            val hundredths = (ts + 5) / 10
            val prefix = HeaderReader.twoDigits(hundredths / 6000) +
                ":" + HeaderReader.twoDigits((hundredths / 100) % 60) +
                "." + HeaderReader.twoDigits(hundredths % 100)
            "[$prefix]${text.toString().trim()}"
        }
        11 -> (value as String).trim()
        12 -> !LyricsExtractor.LRC_TAG.matches(value as String)
        13 -> LyricsExtractor.LRC_TIMESTAMP.replace(value as String, "").trim()
        // Only the empty string gives false; a string of spaces counts as non-empty.
        14 -> (value as String).length > 0
        15 -> {
            val uri = value as String
            val ctx = ReplayGainHelper.appContext
            // A lookup is queued only when an app context exists, the URI is local and nothing is
            // cached for it yet. The caller gets Unit either way.
            if (ctx != null && ReplayGainHelper.isLocalUri(uri) &&
                ReplayGainHelper.cachedEntry(uri) == null) {
                // Any Throwable from getting the executor or queuing the task is swallowed.
                try {
                    ReplayGainHelper.tagExecutor.value.execute(TaskRunnable(ctx, uri, 15))
                } catch (e: Throwable) {
                    // the lookup is skipped when it cannot be queued
                }
            }
            Unit
        }
        16 -> MediaStoreModule.uriFor(value as String)
        17 -> {
            val (mime, rates) = value as Map.Entry<*, *>
            "$mime ${(rates as TreeSet<*>).joinToString("/")} Hz"
        }
        18 -> NativeAudioDecoderModule.describeFormat(value as MediaFormat)
        19 -> NativeAudioDecoderModule.describeCodec(value as MediaCodecInfo)
        20 -> {
            val (errno, message) = value as Map.Entry<*, *>
            "errno ${-(errno as Number).toInt()}: $message"
        }
        21 -> {
            UsbDacTester.log(value as String)
            Unit
        }
        22 -> (value as TrackLabel).label
        23 -> AudioReport.describeDevice(value as AudioDeviceInfo)
        // Two-channel settings get key 0 and all others get 1, so in ascending order stereo comes
        // first.
        24 -> if ((value as AltSetting).channels == 2) 0 else 1
        // Negating makes higher resolutions come first in ascending order: 24 becomes -24 and
        // sorts before 16's -16. The else branch repeats this for any kind not listed.
        25 -> -(value as AltSetting).bitResolution
        26 -> (value as AltSetting).channels
        27 -> {
            UsbOutput.log(value as String)
            Unit
        }
        28 -> Unit
        else -> -(value as AltSetting).bitResolution
    }
}
