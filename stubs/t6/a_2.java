package t6;

/**
 * Stand-in for Kotlin's no-argument function as the merged code names it (its invoke renamed a):
 * DeferredTask implements it and calls a condition through it.
 */
public interface a_2 {
    Object a();
}
