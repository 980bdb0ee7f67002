package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn, under the name the code imports. */
public final class RangeHelper {
    private RangeHelper() {}

    public static float clamp(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }
}
