/*
 * A single fetch operation run as a suspending call.
 */
package app.image.fetch;

import kotlin.coroutines.Continuation;

public interface Fetcher {
    Object fetch(Continuation continuation);
}
