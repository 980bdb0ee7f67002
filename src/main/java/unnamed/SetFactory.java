package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's setOf, under the name the code imports. */
public final class SetFactory {
    private SetFactory() {}

    public static <T> Set<T> setOf(T item) { return SetsKt.setOf(item); }
    public static <T> Set<T> of(T item) { return SetsKt.setOf(item); }
}
