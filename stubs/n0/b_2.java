package n0;

import android.util.Log;

/** Stand-in for Media3's Log that DeferredAction kinds 3 and above call, handing on to Android's Log. */
public final class b_2 {
    private b_2() {}

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void o(String tag, String message) {
        Log.w(tag, message);
    }

    public static void p(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
