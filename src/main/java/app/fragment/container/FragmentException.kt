/*
 * Base exception for failures tied to a particular fragment.
 */
package app.fragment.container

import androidx.fragment.app.Fragment

public abstract class FragmentException(
    public val fragment: Fragment,
    message: String,
) : RuntimeException(message)
