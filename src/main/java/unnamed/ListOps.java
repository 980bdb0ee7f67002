package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's collection functions, under the name the code imports. */
public final class ListOps {
    private ListOps() {}

    public static <T> List<T> distinct(Iterable<T> items) { return CollectionsKt.distinct(items); }
    public static <T> T firstOrNull(List<T> items) { return CollectionsKt.firstOrNull(items); }
    /** joinToString with Kotlin's default-argument mask: prefix and postfix come in as null. */
    public static String joinToString$default(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) { return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform); }
    public static <T> List<T> plus(Collection<T> items, Iterable<T> elements) { return CollectionsKt.plus(items, elements); }
    public static <T> Set<T> toSet(Iterable<T> items) { return CollectionsKt.toSet(items); }
}
