package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn, under the name the code imports. */
public final class MathUtils {
    private MathUtils() {}

    public static float coerceIn(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }
}
