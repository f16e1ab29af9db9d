package app.ui

import android.view.View

/*
 * Stand-ins for the unidentified library types of DispatchFunction kinds 0 and 1: a panel whose view
 * height kind 0 reads, and a circle spec that kind 1 fills from an info value. Only those calls.
 */

interface ContentPanel {
    fun panelView(): View
}

interface AiffInfo

interface CircleSpec {
    fun apply(info: AiffInfo)

    companion object {
        fun applyInfo(spec: CircleSpec, info: AiffInfo) = spec.apply(info)
    }
}
