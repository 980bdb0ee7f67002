package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn, under the name the code imports. */
public final class Clamp {
    private Clamp() {}

    public static float clampFloat(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }
    public static int clampInt(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }
}
