/*
 * Translates platform MediaSession transport callbacks into the string commands "play", "pause",
 * "next", "previous" and "stop" and hands them to the static
 * NativePlaybackService.transportListener. When no listener is set, the command is dropped.
 * Callbacks not overridden here keep the platform default behavior.
 */
package app.audio;

import android.media.session.MediaSession;

import com.pridenex.NativePlaybackService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MediaSessionCallbackImpl extends MediaSession.Callback {
    @Override
    public final void onPause() {
        // The static field is read once into a local, so the null check and the call use the same
        // listener even if the field changes in between.
        Function1<? super String, Unit> listener = NativePlaybackService.transportListener;
        if (listener != null) {
            listener.invoke("pause");
        }
    }

    @Override
    public final void onPlay() {
        Function1<? super String, Unit> listener = NativePlaybackService.transportListener;
        if (listener != null) {
            listener.invoke("play");
        }
    }

    @Override
    public final void onSkipToNext() {
        Function1<? super String, Unit> listener = NativePlaybackService.transportListener;
        if (listener != null) {
            listener.invoke("next");
        }
    }

    @Override
    public final void onSkipToPrevious() {
        Function1<? super String, Unit> listener = NativePlaybackService.transportListener;
        if (listener != null) {
            listener.invoke("previous");
        }
    }

    @Override
    public final void onStop() {
        Function1<? super String, Unit> listener = NativePlaybackService.transportListener;
        if (listener != null) {
            listener.invoke("stop");
        }
    }
}
