/*
 * Exposes BarVisualizerView to React Native as PrideNexVisualizer and passes the barCount,
 * barColor and peakColor props on to the view's setters. React Native calls these setters on the
 * view that createViewInstance made. A missing barCount falls back to 32, and a null color becomes
 * white.
 */
package com.pridenex

import app.audio.BarVisualizerView
import android.graphics.Color
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class VisualizerViewManager : SimpleViewManager<BarVisualizerView>() {
    override fun getName(): String = "PrideNexVisualizer"

    override fun createViewInstance(reactContext: ThemedReactContext): BarVisualizerView =
        BarVisualizerView(reactContext)

    @ReactProp(name = "barCount", defaultInt = 32)
    fun setBarCount(view: BarVisualizerView, count: Int) {
        view.setBarCount(count)
    }

    @ReactProp(name = "barColor", customType = "Color")
    fun setBarColor(view: BarVisualizerView, color: Int?) {
        view.setBarColor(color ?: Color.WHITE)
    }

    @ReactProp(name = "peakColor", customType = "Color")
    fun setPeakColor(view: BarVisualizerView, color: Int?) {
        view.setPeakColor(color ?: Color.WHITE)
    }
}
