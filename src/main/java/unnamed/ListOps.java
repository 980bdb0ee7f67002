package unnamed;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import java.util.Comparator;
import java.util.Set;

/** Kotlin's collection functions, under the name the code imports. */
public final class ListOps {
    private ListOps() {}

    public static <T> List<T> distinct(Iterable<T> items) { return CollectionsKt.distinct(items); }
    /** joinToString with Kotlin's default-argument mask: the defaulted prefix, postfix and transform come in as null. */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) { return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform); }
    public static <T> T last(List<T> items) { return CollectionsKt.last(items); }
    public static List plus(Collection items, Object element) { return CollectionsKt.plus(items, element); }
    public static List plus(Collection items, Iterable elements) { return CollectionsKt.plus(items, elements); }
    public static <T> List<T> toList(Iterable<T> items) { return CollectionsKt.toList(items); }
    public static <T> List<T> dropLast(List<T> items) { return CollectionsKt.dropLast(items, 1); }
    public static <T> List<T> withoutLast(List<T> items) { return CollectionsKt.dropLast(items, 1); }
    public static <T> List<T> sortedWith(Iterable<T> items, Comparator<? super T> comparator) { return CollectionsKt.sortedWith(items, comparator); }
    public static <T> List<T> takeLast(int n, List<T> items) { return CollectionsKt.takeLast(items, n); }
    public static <T> T elementAt(int index, List<T> items) { return CollectionsKt.getOrNull(items, index); }
    public static <T> T firstOrNull(List<T> items) { return CollectionsKt.firstOrNull(items); }
    public static String joinToString$default(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) { return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform); }
    public static <T> Set<T> toSet(Iterable<T> items) { return CollectionsKt.toSet(items); }
    public static <T> T first(List<T> items) { return CollectionsKt.first(items); }
    public static <T> java.util.ArrayList<T> arrayListOf(T[] items) { return CollectionsKt.arrayListOf(items); }
    public static <T> T getOrNull(int index, List<? extends T> list) { return CollectionsKt.getOrNull(list, index); }
    public static <T> List<T> listOf(T[] items) { return CollectionsKt.listOf(items); }
    public static <T> List<T> listOfOne(T item) { return CollectionsKt.listOf(item); }
}
