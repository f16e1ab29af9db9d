/*
 * Maps ReadableType ordinals to switch case numbers: String 1, Number 2, Boolean 3, and any other
 * type 0, the default branch. Each entry is guarded, so a constant missing at runtime leaves its
 * slot 0 instead of failing class setup.
 */
package app.react.intent;

import com.facebook.react.bridge.ReadableType;

public abstract class ReadableTypeSwitchMap {
    public static final int[] $SwitchMap$com$facebook$react$bridge$ReadableType;

    static {
        int[] ordinals = new int[ReadableType.values().length];
        try {
            ordinals[ReadableType.String.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            ordinals[ReadableType.Number.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            ordinals[ReadableType.Boolean.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        $SwitchMap$com$facebook$react$bridge$ReadableType = ordinals;
    }
}
