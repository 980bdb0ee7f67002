package unnamed;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import java.util.Set;
import kotlin.collections.SetsKt;

/** Kotlin's collection helpers, under the name the code imports. */
public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> List<T> plus(Collection<? extends T> a, Iterable<? extends T> b) { return CollectionsKt.plus(a, b); }
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1<Object, CharSequence> transform, int defaults) { return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform); }
    public static <T> Set<T> setOf(T item) { return SetsKt.setOf(item); }
}
