/*
 * Process-wide holder for audio PCM hooks: a processor factory, a track-source callback, a tap and
 * an integer-output preference, each kept in a static volatile field behind a plain getter and
 * setter. Because the fields are volatile, a value set on one thread is seen by readers on other
 * threads. Each field is replaced on its own, so a reader can see a new tap together with an older
 * factory. Until set, the fields hold null or false.
 */
package com.norrivo.kotlinaudio.players.components;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PcmTapRegistry {
    /**
     * The constructor is private, so this is the only instance; all state lives in static fields.
     */
    public static final PcmTapRegistry INSTANCE = new PcmTapRegistry();
    public static final String SOURCE_TAG = "PRIDENEX_SOURCE";
    public static volatile Function0<PcmProcessor> processorFactory;
    public static volatile Function1 onTrackSource;
    public static volatile PcmTap tap;
    public static volatile boolean preferIntegerOutput;

    private PcmTapRegistry() {
    }

    public static final Function1 getOnTrackSource() {
        return onTrackSource;
    }

    public static void getOnTrackSource$annotations() {
    }

    public static final boolean getPreferIntegerOutput() {
        return preferIntegerOutput;
    }

    public static void getPreferIntegerOutput$annotations() {
    }

    public static final Function0<PcmProcessor> getProcessorFactory() {
        return processorFactory;
    }

    public static void getProcessorFactory$annotations() {
    }

    public static final PcmTap getTap() {
        return tap;
    }

    public static void getTap$annotations() {
    }

    public static final void setOnTrackSource(Function1 function1) {
        onTrackSource = function1;
    }

    public static final void setPreferIntegerOutput(boolean prefer) {
        preferIntegerOutput = prefer;
    }

    public static final void setProcessorFactory(Function0<PcmProcessor> factory) {
        processorFactory = factory;
    }

    /**
     * Passing null clears the tap, and getTap then returns null.
     */
    public static final void setTap(PcmTap pcmTap) {
        tap = pcmTap;
    }
}
