package unnamed;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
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
    public static <T> T elementAt(int index, List<T> items) { return CollectionsKt.getOrNull(items, index); }
    public static <T> T firstOrNull(List<T> items) { return CollectionsKt.firstOrNull(items); }
    public static String joinToString$default(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) { return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform); }
    public static <T> Set<T> toSet(Iterable<T> items) { return CollectionsKt.toSet(items); }
}
