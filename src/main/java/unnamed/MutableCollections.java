package unnamed;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

/** Kotlin's MutableCollection.addAll, under the name the code imports: adds elements to target. */
public final class MutableCollections {
    private MutableCollections() {}

    public static boolean addAllTo(Iterable elements, Collection target) { return CollectionsKt.addAll(target, elements); }
}
