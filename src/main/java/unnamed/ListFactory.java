package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf, under the name the code imports. */
public final class ListFactory {
    private ListFactory() {}

    @SafeVarargs public static <T> List<T> of(T... items) { return CollectionsKt.listOf(items); }
    public static <T> List<T> single(T item) { return CollectionsKt.listOf(item); }
    public static <T> List<T> ofOne(T item) { return CollectionsKt.listOf(item); }
}
