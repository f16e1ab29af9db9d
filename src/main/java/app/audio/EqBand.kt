package app.audio

/** One band of the parametric EQ; type 0 is peaking, 1 low shelf, 2 high shelf (EqManager.parseFilterType). */
data class EqBand(val type: Int, val frequency: Double, val gainDb: Double, val q: Double)
