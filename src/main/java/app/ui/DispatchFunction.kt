/*
 * Runs one of many single-argument callbacks through a single Function1 class. The constructor
 * fixes a case number and a captured object, and invoke casts both that object and the incoming
 * value to the types its case expects. It then delegates or computes the result. A caseId paired
 * with the wrong argument types fails with ClassCastException when invoked, not when constructed.
 */
package app.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.SharedPreferences
import android.graphics.Color
import android.media.MediaFormat
import android.os.Bundle

import app.audio.DecodeParams
import app.audio.TestResult
import app.audio.WidgetHelper
import app.modules.TaskRunnable

import com.facebook.react.animated.NativeAnimatedModule
import com.facebook.react.bridge.Promise
import com.facebook.react.common.LifecycleState
import com.facebook.react.runtime.ReactHostImpl
import com.pridenex.NativeAudioDecoderModule
import com.pridenex.NativePlaybackModule
import com.pridenex.PlayerWidgetProvider
import com.pridenex.TagWriterModule
import com.pridenex.UsbDriverModule

import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.internal.Ref

// One Function1 shared by several callbacks; caseId selects which body runs on arg.
class DispatchFunction(val caseId: Int, val arg: Any?) : Function1<Any?, Any?> {
    /**
     * Because of erasure, the casts to ArrayList<String> and Ref.ObjectRef<Int?> check only the
     * raw class, so wrong element types surface later, where they are used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        // Any caseId above 12 reaches the last branch.
        return when (caseId) {
            // Gives the panel's current height in pixels as a Float and ignores value.
            0 -> (arg as ContentPanel).panelView().height.toFloat()
            1 -> {
                CircleSpec.applyInfo(arg as CircleSpec, value as AiffInfo)
                Unit
            }
            // Cases 2 to 5, 8 and 10 hand the captured object and value straight to module helpers
            // and return whatever those return.
            2 -> NativeAudioDecoderModule.applyOutputFormat(arg as DecodeParams, value as MediaFormat)
            3 -> NativeAudioDecoderModule.decodeFile(arg as NativeAudioDecoderModule, value as String)
            4 -> NativeAudioDecoderModule.applyCodecConfig(arg as ByteArray, value as MediaFormat)
            5 -> NativePlaybackModule.emitTransportCommand(arg as NativePlaybackModule, value as String)
            6 -> {
                val manager = arg as AppWidgetManager
                val widgetId = value as Int
                val options: Bundle? = manager.getAppWidgetOptions(widgetId)
                // A null options bundle or an absent key leaves that dimension at 0.
                val minWidth = options?.getInt("appWidgetMinWidth", 0) ?: 0
                val minHeight = options?.getInt("appWidgetMinHeight", 0) ?: 0
                val maxWidth = options?.getInt("appWidgetMaxWidth", 0) ?: 0
                val maxHeight = options?.getInt("appWidgetMaxHeight", 0) ?: 0
                // Portrait pairs the minimum width with the maximum height, and landscape pairs
                // the maximum width with the minimum height: min 110x40 and max 250x180 give
                // 110x180 and 250x40.
                val liveParts = if (WidgetHelper.hasExpandedSize(options)) "yes" else "no (needs two rows)"
                "widget $widgetId ${minWidth}x$maxHeight dp portrait, ${maxWidth}x$minHeight landscape, live parts $liveParts"
            }
            7 -> {
                val preferences = arg as SharedPreferences
                val key = value as String
                try {
                    val stored = preferences.getString("color_$key", null)
                    // A stored string wins. Without one, or when parseColor rejects it, the key's
                    // default is parsed. A key missing from defaultColors makes getValue throw on
                    // both paths.
                    Color.parseColor(stored ?: PlayerWidgetProvider.defaultColors.getValue(key))
                } catch (e: Exception) {
                    Color.parseColor(PlayerWidgetProvider.defaultColors.getValue(key))
                }
            }
            8 -> TagWriterModule.addTagValue(value as String, arg as ArrayList<String>)
            // Stores value, possibly null, in the shared Ref so whoever holds that Ref reads it
            // after the call.
            9 -> {
                (arg as Ref.ObjectRef<Int?>).element = value as Int?
                Unit
            }
            10 -> UsbDriverModule.resolveTestResult(arg as Promise, value as TestResult)
            // An element that is the collection itself is not rendered recursively; a null value
            // becomes "null".
            else -> if (value === arg) "(this Collection)" else value.toString()
        }
    }
}
