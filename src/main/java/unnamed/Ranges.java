package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn and until, under the name the code imports. */
public final class Ranges {
    private Ranges() {}

    public static int coerceIn(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }
    public static float clamp(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }
    public static kotlin.ranges.IntRange until(int from, int to) { return RangesKt.until(from, to); }
}
