package unnamed;

import kotlin.ranges.RangesKt;

/** A stick axis from its two halves: (positive half - negative half clamped to lo..hi) times scale. */
public final class AxisScaling {
    private AxisScaling() {}
    public static float scale(float negative, float lo, float hi, float positive, float scale) { return (positive - RangesKt.coerceIn(negative, lo, hi)) * scale; }
}
