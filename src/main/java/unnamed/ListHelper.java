package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf, under the name the code imports. */
public final class ListHelper {
    private ListHelper() {}

    @SafeVarargs public static <T> List<T> of(T... items) { return CollectionsKt.listOf(items); }
}
