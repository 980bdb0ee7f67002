package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf, under its minified name. */
public final class q70 {
    private q70() {}

    @SafeVarargs public static <T> List<T> E(T... items) { return CollectionsKt.listOf(items); }
}
