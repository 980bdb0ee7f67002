package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's emptyList, under the name the code uses. */
public final class ListConstants {
    private ListConstants() {}

    public static final List EMPTY = CollectionsKt.emptyList();
}
