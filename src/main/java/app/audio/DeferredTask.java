/*
 * A Function0 that runs one of two deferred jobs chosen by kind. Kind 0 answers whether a
 * PcmOutput should stop, checking its closed and lostDevice flags and then a caller-supplied
 * cancel function. Any other kind opens a stream for a path through WaveformModule. The first and
 * second slots must hold the types each branch casts them to.
 */
package app.audio;

import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.modal.ReactModalHostManager;
import com.pridenex.WaveformModule;

public final class DeferredTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final Object first;
    public final Object second;

    public DeferredTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                PcmOutput output = (PcmOutput) this.first;
                // second must be a Function0 that returns a Boolean; any other return type fails
                // the cast when invoke runs.
                kotlin.jvm.functions.Function0<?> cancel = (kotlin.jvm.functions.Function0<?>) this.second;
                // Short-circuits: cancel is evaluated only when the output is neither closed
                // nor has lost its device.
                return Boolean.valueOf(
                        output.closed ||
                                output.lostDevice ||
                                ((Boolean) cancel.invoke()).booleanValue());
            default:
                WaveformModule module = (WaveformModule) this.first;
                String path = (String) this.second;
                return WaveformModule.openStream(module, path);
        }
    }
}
