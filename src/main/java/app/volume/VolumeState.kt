package app.volume

/** Android's media volume as the diagnostics print it, for example "12/15" or "15/15 (fixed)". */
class VolumeState(val volume: Int, val maxVolume: Int, val isFixed: Boolean) {
    override fun toString(): String = "$volume/$maxVolume" + if (isFixed) " (fixed)" else ""
}
