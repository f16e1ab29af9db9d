package app.endicon

import android.widget.AutoCompleteTextView

/** Stand-ins for Material's dropdown end-icon delegate as DispatchRunnable kinds 23 and 24 call it. */
interface PopupController {
    fun animateIcon(show: Boolean)
}

interface PopupState {
    val autoComplete: AutoCompleteTextView
    var popupShowing: Boolean

    fun updateEndIcon(showing: Boolean)
}
