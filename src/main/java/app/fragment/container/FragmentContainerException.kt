package app.fragment.container

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * [kind] 1 reports a container that is not a FragmentContainerView; any other value reports
 * adding the fragment through the <fragment> tag.
 */
public class FragmentContainerException(
    fragment: Fragment,
    public val container: ViewGroup,
    kind: Int,
) : FragmentException(
    fragment,
    when (kind) {
        /**
         * Both messages use the toString of the fragment and of the container.
         */
        1 -> "Attempting to add fragment $fragment to container $container which is not a FragmentContainerView"
        else -> "Attempting to use <fragment> tag to add fragment $fragment to container $container"
    },
)
