package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn, under the name the code imports. */
public final class ch1 {
    private ch1() {}

    public static float k(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }
    public static int l(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }
}
