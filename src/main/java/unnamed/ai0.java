package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Renamed kotlin-stdlib helper: the empty list. */
public final class ai0 {
    public static final List e = CollectionsKt.emptyList();
}
