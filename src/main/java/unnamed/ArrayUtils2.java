package unnamed;

import kotlin.collections.ArraysKt;
import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's setOf, under the name the code imports. */
public final class ArrayUtils2 {
    private ArrayUtils2() {}

    @SafeVarargs public static <T> Set<T> setOf(T... items) { return SetsKt.setOf(items); }
    @SafeVarargs public static <T> Set<T> toSet(T... items) { return kotlin.collections.ArraysKt.toSet(items); }
    public static void clear(float[] array) { kotlin.collections.ArraysKt.fill(array, 0f, 0, array.length); }
    public static void clearFloats(float[] array) { kotlin.collections.ArraysKt.fill(array, 0f, 0, array.length); }
    public static void fill(float[] array) { kotlin.collections.ArraysKt.fill(array, 0f, 0, array.length); }
    public static void zeroFill(float[] array) { kotlin.collections.ArraysKt.fill(array, 0f, 0, array.length); }
    public static void clearBooleans(boolean[] array) { kotlin.collections.ArraysKt.fill(array, false, 0, array.length); }
}
