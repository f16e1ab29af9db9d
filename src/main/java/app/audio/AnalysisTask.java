/*
 * Packages the arguments of one AudioAnalysisModule.runAnalysis call as a Runnable, so the call
 * can be handed to an executor or thread. run() forwards the stored promise, module, path, label
 * and timeout in that order.
 */
package app.audio;

import com.facebook.react.bridge.Promise;
import com.pridenex.AudioAnalysisModule;

public final class AnalysisTask implements Runnable {
    public final Promise promise;
    public final AudioAnalysisModule module;
    public final String path;
    public final String label;
    public final long timeoutMs;

    public AnalysisTask(
            Promise promise,
            AudioAnalysisModule module,
            String path,
            String label,
            long timeoutMs) {
        this.promise = promise;
        this.module = module;
        this.path = path;
        this.label = label;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        // run() itself never touches the promise; it only passes it on.
        AudioAnalysisModule.runAnalysis(
                this.promise,
                this.module,
                this.path,
                this.label,
                this.timeoutMs);
    }
}
