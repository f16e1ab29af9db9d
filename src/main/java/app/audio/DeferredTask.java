package app.audio;

import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.modal.ReactModalHostManager;
import com.pridenex.WaveformModule;

/**
 * Lazily evaluated task. kind decides how first and second are cast and used.
 */
public final class DeferredTask implements t6.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public DeferredTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object a() {
        // Every kind above 1 takes the default branch.
        switch (this.kind) {
            case 0:
                OutputSession session = (OutputSession) this.first;
                t6.a_2 condition = (t6.a_2) this.second;
                // Short-circuits: condition is evaluated only when the session is neither closed
                // nor has lost its device.
                return Boolean.valueOf(
                        session.closed ||
                                session.lostDevice ||
                                ((Boolean) condition.a()).booleanValue());
            case 1:
                WaveformModule module = (WaveformModule) this.first;
                String path = (String) this.second;
                return WaveformModule.openStream(module, path);
            default:
                y4.f modalView = (y4.f) this.first;
                c.o_2 requestClose = (c.o_2) this.second;

                y4.d_2 hostView = modalView.q;
                // Without a host view the back key cannot be routed, so this throws instead of
                // silently ignoring the key.
                if (hostView == null) {
                    throw new IllegalStateException("onRequestClose callback must be set if back key is expected to close the modal");
                }

                G0.K_2 host = (G0.K_2) hostView;
                ReactModalHostManager.b(
                        (EventDispatcher) host.o,
                        (com.facebook.react.uimanager.U_2) host.p,
                        (y4.f) host.q,
                        requestClose);
                return f6.j.a;
        }
    }
}
