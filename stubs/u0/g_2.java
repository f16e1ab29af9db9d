package u0;

/** Stand-in for a Media3 session internal (renamed in the merged code) that DeferredAction kind 2 uses; nothing in this tree builds it. Only the members that branch calls. */
public interface g_2 extends a_2 {
    void k(int sessionId, G0.E_2 callback, G0.v_2 request, G0.A_2 result, int count);
}
