package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf, under the name the code imports. */
public final class ListBuilder {
    private ListBuilder() {}
    public static <T> List<T> listOf(T item) { return CollectionsKt.listOf(item); }
}
