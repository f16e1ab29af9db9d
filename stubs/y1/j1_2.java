package y1;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public abstract class j1_2 {
    public R2.a_2 f;
    public State g;
    public Holder k_2;

    public abstract N0_2 N(z1.c0_2 controller);

    /** Whether the session is released. */
    public interface State {
        boolean p();
    }

    /** The holder of the platform session. */
    public static class Holder {
        public Object n;
    }
}
