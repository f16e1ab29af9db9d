package y1;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 4 (the default) uses; nothing in this tree builds it. Only the members that branch calls. */
public interface N0_2 {
}
