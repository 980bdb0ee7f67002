package unnamed;

import kotlin.collections.ArraysKt;

/** Kotlin's fill (with 0), under the name the code imports. */
public final class uh {
    private uh() {}

    public static void b0(float[] array) { ArraysKt.fill(array, 0f, 0, array.length); }
    public static <T> java.util.Set<T> p0(T[] items) { return ArraysKt.toSet(items); }
}
