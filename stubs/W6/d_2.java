package W6;

import java.util.concurrent.ExecutionException;

/** Stand-in for Guava's Futures.getDone that DeferredAction kind 3 calls: the value of a finished future. */
public final class d_2 {
    private d_2() {}

    public static Object j(C5.z_2 future) throws ExecutionException {
        if (!future.isDone()) throw new IllegalStateException("Future was expected to be done: " + future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }
}
