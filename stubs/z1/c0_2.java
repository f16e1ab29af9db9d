package z1;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public class c0_2 {
    public Caller a;

    /** The calling process. */
    public static class Caller {
        public int b;
    }
}
