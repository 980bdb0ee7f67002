package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Renamed kotlin-stdlib collection helpers. */
public final class zw {
    public static Object n0(List list) { return CollectionsKt.firstOrNull(list); }
    public static String r0(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, kotlin.jvm.functions.Function1 transform, int mask) { return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform); }
    public static Object s0(List list) { return CollectionsKt.last(list); }
}
