package app.audio

/**
 * A label and style bound to a startFrame..endFrame span. kind and paint default to 0.
 */
class TrackLabel(
    val label: String,
    val style: AltSetting,
    val startFrame: Int,
    val endFrame: Int,
    val kind: Int = 0,
    val paint: Int = 0,
)
