package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's setOf, under the name the code imports. */
public final class ArrayUtils2 {
    private ArrayUtils2() {}

    @SafeVarargs public static <T> Set<T> setOf(T... items) { return SetsKt.setOf(items); }
}
