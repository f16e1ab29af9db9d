package app.task

import androidx.fragment.app.Fragment

/** Stand-in for AndroidX fragment's special-effects operation that TaskRunnable kind 13 applies: its final state and fragment. */
interface TaskItem {
    val state: Int
    val owner: Fragment
}
