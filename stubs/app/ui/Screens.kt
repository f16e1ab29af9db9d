package app.ui

/*
 * Stand-ins for react-native-screens types that TransformFunction kinds 1 and 2 read: a screen's key,
 * and a screen's host activity state.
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
