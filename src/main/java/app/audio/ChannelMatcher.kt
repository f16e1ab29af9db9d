/*
 * Scores an alt setting: 0 matches target channels, 1 stereo, else 2.
 */
package app.audio

class ChannelMatcher(private val target: Int) : (AltSetting) -> Int {
    override fun invoke(it: AltSetting): Int = when {
        it.channels == target -> 0
        it.channels == 2 -> 1
        else -> 2
    }
}
