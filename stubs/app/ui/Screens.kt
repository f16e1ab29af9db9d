package app.ui

/*
 * Stand-ins for react-native-screens types that TransformFunction kinds 1 and 2 and
 * runtime.MultiFunction1 kind 1 read: a screen's key, a screen's host activity state, and a screen
 * container with its screens.
 */

interface Component {
    fun key(): Any?
}

enum class ActivityState { INACTIVE, TRANSITIONING_OR_BELOW_TOP, ON_TOP }

interface ActivityComponent {
    fun host(): Host

    interface Host {
        val activityState: ActivityState?
    }
}

/** A screen's fragment wrapper, as a screen container lists them (runtime.MultiFunction1 kind 1). */
interface ScreenFragmentWrapper

/** A screen container with its screens' fragment wrappers. */
interface ScreenContainer {
    val screens: List<ScreenFragmentWrapper>
}
