package dsd

/**
 * One DSD channel's filter state for the DSD-to-PCM conversion: the last bytes of 1-bit samples,
 * one per block of the sign tables (each table maps a byte to its 8 taps' weighted sum). Every byte
 * in gives one PCM sample, so the rate drops 8 times; the oldest byte meets block 0.
 */
class ChannelState(private val table: Array<FloatArray>) {
    private val history = IntArray(table.size)
    private var next = 0

    init {
        reset()
    }

    /** Fills the history with DSD silence, so the output starts (and restarts after a seek) at zero. */
    fun reset() {
        history.fill(SILENCE)
        next = 0
    }

    fun sampleToFloat(byte: Int): Float {
        history[next] = byte
        next = (next + 1) % history.size
        var sum = 0f
        for (block in table.indices) sum += table[block][history[(next + block) % history.size]]
        return sum
    }

    private companion object {
        /** The DSD idle pattern: as many ones as zeros. */
        const val SILENCE = 0x69
    }
}
