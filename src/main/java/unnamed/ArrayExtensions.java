package unnamed;

import java.util.Set;

import kotlin.collections.ArraysKt;

/** Kotlin's Array.toSet, under the name the code imports. */
public final class ArrayExtensions {
    private ArrayExtensions() {}

    @SafeVarargs public static <T> Set<T> toSet(T... items) { return ArraysKt.toSet(items); }
}
