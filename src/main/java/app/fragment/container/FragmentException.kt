package app.fragment.container

import androidx.fragment.app.Fragment as FragmentHolder

/**
 * Unchecked, and it carries the fragment so callers can tell which one failed.
 */
public abstract class FragmentException(
    public val fragment: FragmentHolder,
    message: String,
) : RuntimeException(message)
