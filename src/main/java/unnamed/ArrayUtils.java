package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/** Kotlin's listOf/asList, under the name the code imports. */
public final class ArrayUtils {
    private ArrayUtils() {}

    @SafeVarargs public static <T> List<T> listOf(T... items) { return CollectionsKt.listOf(items); }
    public static <T> List<T> listOfOne(T item) { return CollectionsKt.listOf(item); }
    @SafeVarargs public static <T> List<T> asList(T... items) { return ArraysKt.asList(items); }
    public static <T> List<T> singletonList(T item) { return CollectionsKt.listOf(item); }
    public static int lastIndex(List<?> items) { return CollectionsKt.getLastIndex(items); }
}
