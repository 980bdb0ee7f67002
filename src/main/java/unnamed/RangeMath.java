package unnamed;

import kotlin.ranges.RangesKt;

/** A stick axis from its two halves: (positive half - negative half clamped to lo..hi) times scale. */
public final class RangeMath {
    private RangeMath() {}
    public static float scaleRange(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
}
