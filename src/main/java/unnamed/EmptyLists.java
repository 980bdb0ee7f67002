package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's emptyList, under the name the code imports. */
public final class EmptyLists {
    private EmptyLists() {}

    public static final List EMPTY = CollectionsKt.emptyList();
}
