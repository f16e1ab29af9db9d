package app.volume

/** The media stream's volume step, its maximum and whether the device fixes it; prints as "12/15". */
data class VolumeState(val volume: Int, val maxVolume: Int, val isFixed: Boolean) {
    override fun toString(): String = "$volume/$maxVolume" + if (isFixed) " (fixed)" else ""
}
