package io.buffer;

import android.system.ErrnoException;

/**
 * Stand-in for okio's internal check that the merged SocketTimeout makes when closing a timed-out
 * socket ends in an AssertionError: the error is ignorable when it wraps a failed system call of
 * the socket layer (an ErrnoException), which Android reports that way; any other is rethrown.
 */
public final class Util {
    private Util() {
    }

    public static boolean isIgnorableSocketError(AssertionError error) {
        return error.getCause() instanceof ErrnoException;
    }
}
