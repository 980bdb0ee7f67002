package unnamed;

import java.util.Set;

import kotlin.collections.ArraysKt;

/** Kotlin's Array.toSet, under its minified name. */
public final class uh {
    private uh() {}

    public static <T> Set<T> p0(T[] items) { return ArraysKt.toSet(items); }
}
