package M5

/*
 * Stand-ins for react-native-screens types (renamed in the merged code) that runtime.MultiFunction1
 * kind 1 reads: a screen, its container with its screens, the screen's fragment host and the
 * activity states.
 */

interface E_2

interface D_2 : E_2 {
    fun W(): Host

    interface Host {
        val activityState: n_2?
    }
}

interface J_2 {
    val v: List<E_2>
}

enum class n_2 { INACTIVE, TRANSITIONING_OR_BELOW_TOP, ON_TOP }
