package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Renamed kotlin-stdlib collection helpers. */
public final class zw {
    public static Object n0(List list) { return CollectionsKt.firstOrNull(list); }
}
