/*
 * Lazily opens a stream for the given input through AudioAnalysisModule when invoke() runs; the
 * constructor only stores the module, input and mode.
 */
package app.audio;

import com.pridenex.AudioAnalysisModule;

/**
 * Deferred opener: no stream is opened until invoke() is called.
 */
public final class AnalysisSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final AudioAnalysisModule module;
    public final String input;
    public final int mode;

    public AnalysisSupplier(AudioAnalysisModule module, String input, int mode) {
        this.mode = mode;
        this.module = module;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        // Mode 0 picks openRandomStreamFor; every other mode, such as 1 or -1, falls to
        // openStreamFor.
        switch (this.mode) {
            case 0:
                return AudioAnalysisModule.openRandomStreamFor(this.module, this.input);
            default:
                return AudioAnalysisModule.openStreamFor(this.module, this.input);
        }
    }
}
