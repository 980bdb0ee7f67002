package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's Set.plus, under the name the code imports. */
public final class SetOps {
    private SetOps() {}

    public static <T> LinkedHashSet<T> plus(Set<? extends T> set, Iterable<? extends T> elements) { return (LinkedHashSet<T>) SetsKt.plus(set, elements); }
}
