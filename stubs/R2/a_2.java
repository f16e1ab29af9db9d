package R2;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public interface a_2 {
    boolean I(y1.N0_2 controller, y1.U1_2 command);

    boolean H(y1.N0_2 controller, int command);
}
