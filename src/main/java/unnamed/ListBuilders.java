package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf, under the name the code imports. */
public final class ListBuilders {
    private ListBuilders() {}

    @SafeVarargs public static <T> List<T> listOf(T... items) { return CollectionsKt.listOf(items); }
    public static <T> List<T> listOfOne(T item) { return CollectionsKt.listOf(item); }
}
