package G0;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 2 uses; nothing in this tree builds it. Only the members that branch calls. */
public interface A_2 {
}
