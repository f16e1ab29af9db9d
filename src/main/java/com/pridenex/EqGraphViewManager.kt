/*
 * Turns loosely typed JS props into drawing state on a SpectrumView. setCurves and setNodes walk
 * the JS arrays, skip entries that are not maps, and build fresh SpectrumCurve and SpectrumNode
 * lists through the private ReadableMap helpers at the bottom. Axis ranges, grid step, digit marks
 * and colours are assigned straight onto the view. React calls these setters one prop at a time,
 * then onAfterUpdateTransaction once per batch, where geometry is recomputed only if the view
 * flagged it.
 */
package com.pridenex

import android.graphics.Color

import app.audio.AudioSupport
import app.audio.SpectrumCurve
import app.audio.SpectrumNode
import app.audio.SpectrumView

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Native EQ graph view. JS hands over curves, nodes and axis ranges as props; this only draws them.
 */
class EqGraphViewManager : SimpleViewManager<SpectrumView>() {
    override fun getName(): String = "PrideNexEqGraph"

    override fun createViewInstance(reactContext: ThemedReactContext): SpectrumView = SpectrumView(reactContext)

    @ReactProp(name = "curves")
    fun setCurves(view: SpectrumView, curves: ReadableArray?) {
        val out = ArrayList<SpectrumCurve>()
        // A null array leaves out empty, so the view's curves are cleared rather than left
        // unchanged.
        if (curves != null) for (i in 0 until curves.size()) {
            if (curves.getType(i) != ReadableType.Map) continue
            val curve = curves.getMap(i) ?: continue
            val rawValues = if (curve.hasKey("values") && curve.getType("values") == ReadableType.Array) curve.getArray("values") else null
            // The float array keeps the JS length and each element's position; a non-number slot
            // becomes NaN instead of shifting later points, e.g. [1, "x", 3] gives [1f, NaN, 3f].
            val values = FloatArray(rawValues?.size() ?: 0) { idx ->
                rawValues?.takeIf { it.getType(idx) == ReadableType.Number }?.getDouble(idx)?.toFloat() ?: Float.NaN
            }
            // Zero, negative, NaN or infinite widths fall back to 2.0, e.g. width 0 or -1 gives 2f
            // while 3.5 stays 3.5f.
            val width = curve.number("width", 2.0).let { if (it > 0 && it.isFinite()) it else 2.0 }.toFloat()
            // White is the fallback colour handed to parseColorOr, and a missing dashed or fill
            // flag reads as false.
            out.add(SpectrumCurve(values, AudioSupport.parseColorOr(Color.WHITE, curve.string("color")), width, curve.bool("dashed"), curve.bool("fill")))
        }
        view.curves = out
    }

    @ReactProp(name = "nodes")
    fun setNodes(view: SpectrumView, nodes: ReadableArray?) {
        val out = ArrayList<SpectrumNode>()
        if (nodes != null) for (i in 0 until nodes.size()) {
            if (nodes.getType(i) != ReadableType.Map) continue
            val node = nodes.getMap(i) ?: continue
            // A missing freq becomes NaN and a missing gain 0.0; label stays null when absent or
            // not a string.
            out.add(SpectrumNode(
                node.number("freq", Double.NaN),
                node.number("gain", 0.0),
                AudioSupport.parseColorOr(Color.WHITE, node.string("color")),
                node.bool("selected"),
                node.string("label"),
            ))
        }
        view.nodes = out
    }

    /**
     * React applies the defaultDouble when the prop is unset or removed, so the axes default to 20
     * Hz to 20 kHz and -12 to +12 dB in 6 dB steps.
     */
    @ReactProp(defaultDouble = 20.0, name = "minFreq")
    fun setMinFreq(view: SpectrumView, v: Double) { view.minFreq = v }

    @ReactProp(defaultDouble = 20_000.0, name = "maxFreq")
    fun setMaxFreq(view: SpectrumView, v: Double) { view.maxFreq = v }

    @ReactProp(defaultDouble = -12.0, name = "minDb")
    fun setMinDb(view: SpectrumView, v: Double) { view.minDb = v }

    @ReactProp(defaultDouble = 12.0, name = "maxDb")
    fun setMaxDb(view: SpectrumView, v: Double) { view.maxDb = v }

    @ReactProp(defaultDouble = 6.0, name = "dbStep")
    fun setDbStep(view: SpectrumView, v: Double) { view.dbStep = v }

    @ReactProp(name = "digitMarks")
    fun setDigitMarks(view: SpectrumView, v: String?) { view.digitMarks = v }

    @ReactProp(name = "gridColor")
    fun setGridColor(view: SpectrumView, color: String?) {
        // The fallback colours are white at different alpha: 38 of 255 for the grid, 128 for the
        // zero line and 153 for labels.
        view.gridColor = AudioSupport.parseColorOr(Color.argb(38, 255, 255, 255), color)
    }

    @ReactProp(name = "zeroColor")
    fun setZeroColor(view: SpectrumView, color: String?) {
        view.zeroColor = AudioSupport.parseColorOr(Color.argb(128, 255, 255, 255), color)
    }

    @ReactProp(name = "labelColor")
    fun setLabelColor(view: SpectrumView, color: String?) {
        view.labelColor = AudioSupport.parseColorOr(Color.argb(153, 255, 255, 255), color)
    }

    /** Recomputes the geometry once per batch of prop updates, if the view asked for it. */
    override fun onAfterUpdateTransaction(view: SpectrumView) {
        super.onAfterUpdateTransaction(view)
        // Calling super first keeps the base class's per-batch work ahead of the geometry pass.
        if (view.needsLayout) view.computeGeometry()
    }

    // Every value is a prop a caller may omit; a missing key or another type gives the fallback.
    private fun ReadableMap.number(key: String, fallback: Double): Double =
        if (hasKey(key) && getType(key) == ReadableType.Number) getDouble(key) else fallback

    private fun ReadableMap.bool(key: String): Boolean =
        hasKey(key) && getType(key) == ReadableType.Boolean && getBoolean(key)

    private fun ReadableMap.string(key: String): String? =
        if (hasKey(key) && getType(key) == ReadableType.String) getString(key) else null
}
