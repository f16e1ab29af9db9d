package app.image.fetch;

import kotlin.coroutines.Continuation;

/**
 * Stand-in for the coil class whose two suspend functions FetchContinuation and
 * FetchStateContinuation resume (they are its compiler-made state machines). That class is not
 * identified and nothing in this tree implements or calls it, so this is only its type with the two
 * members that the continuations call.
 */
public interface FetchTask {
    Object fetch(Object data, Continuation<Object> continuation);

    Object execute(Continuation<Object> continuation);
}
