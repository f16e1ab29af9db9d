package app.audio

/**
 * A label and an alternate setting bound to a startFrame..endFrame span. kind and paint default to 0.
 */
class TrackLabel(
    val label: String,
    val altSetting: AltSetting,
    val startFrame: Int,
    val endFrame: Int,
    val kind: Int = 0,
    val paint: Int = 0,
)
