package y1;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 3 uses; nothing in this tree builds it. Only the members that branch calls. */
public class j0_2 {
    public Items i;

    /** Where the built queue items go, each at its position. */
    public interface Items {
        void e(Object item, int position);
    }
}
