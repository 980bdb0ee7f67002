package unnamed;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's collection functions, under the name the code imports. */
public final class ListUtils {
    private ListUtils() {}
    public static <T> List<T> sortedWith(Iterable<T> items, Comparator<? super T> comparator) { return CollectionsKt.sortedWith(items, comparator); }
    public static <T> List<T> allButLast(List<T> items) { return CollectionsKt.dropLast(items, 1); }
    public static <T> T last(List<T> items) { return CollectionsKt.last(items); }
}
