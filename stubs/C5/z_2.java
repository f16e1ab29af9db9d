package C5;

import java.util.concurrent.Future;

/** Stand-in for Guava's ListenableFuture as DeferredAction kind 3 reads it: a future of a bitmap. */
public interface z_2 extends Future<Object> {
}
