package t0;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 2 uses; nothing in this tree builds it. Only the members that branch calls. */
public class d0_2 {
    public Holder b;

    /** The holder of the media controller that the events are forwarded to. */
    public static class Holder {
        public Object i;
    }
}
