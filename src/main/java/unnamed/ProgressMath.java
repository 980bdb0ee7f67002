/*
 * Float helpers for progress values: scale moves from start across span by fraction, and the other
 * two compute a*b+c.
 */
package unnamed;

/** R8 outlines of progress arithmetic. */
public final class ProgressMath {
    private ProgressMath() {}

    /**
     * Example: fraction 0.25, span 80 and start 10 give 10 + 20 = 30.
     */
    public static float scale(float fraction, float span, float start) { return start + fraction * span; }
    public static float mulAdd(float a, float b, float c) { return a * b + c; }
    public static float multiplyAdd(float a, float b, float c) { return a * b + c; }
}
