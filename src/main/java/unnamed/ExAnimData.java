package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's emptyList, under the name the code imports. */
public final class ExAnimData {
    private ExAnimData() {}

    public static final List EMPTY = CollectionsKt.emptyList();
    public static final List INSTANCE = CollectionsKt.emptyList();
    public static final List<kotlin.Pair<Integer, Integer>> EX_ANIM_RANGES = CollectionsKt.emptyList();
}
