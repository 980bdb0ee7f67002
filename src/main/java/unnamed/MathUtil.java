package unnamed;

/** An R8 outline of progress arithmetic: start + fraction * span. */
public final class MathUtil {
    private MathUtil() {}

    public static float mapRange(float fraction, float span, float start) { return start + fraction * span; }
}
