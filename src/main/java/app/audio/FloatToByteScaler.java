/*
 * Maps a float sample, shifted by offset, to a level from 0 to 255. For example, offset 0.5 and
 * sample 0 give round(127.5) = 128, and results outside the range are clamped.
 */
package app.audio;

import kotlin.jvm.functions.Function1;

public final class FloatToByteScaler implements Function1 {
    public final float offset;

    public FloatToByteScaler(float offset) {
        this.offset = offset;
    }

    @Override
    public final Object invoke(Object value) {
        float sample = ((Float) value).floatValue();
        int scaled = Math.round((sample + this.offset) * 255.0f);
        return Integer.valueOf(kotlin.ranges.RangesKt.coerceIn(scaled, 0, 255));
    }
}
