/*
 * Gives Java callers Kotlin's one-element setOf under four names, and a union of two iterables
 * returned as a LinkedHashSet.
 */
package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;
import java.util.LinkedHashSet;
import kotlin.collections.CollectionsKt;

/** Kotlin's setOf, under the name the code imports. */
public final class SetUtils {
    private SetUtils() {}

    public static <T> Set<T> setOf(T item) { return SetsKt.setOf(item); }
    public static <T> Set<T> of(T item) { return SetsKt.setOf(item); }
    public static <T> Set<T> singleton(T item) { return SetsKt.setOf(item); }
    public static <T> Set<T> singletonSet(T item) { return SetsKt.setOf(item); }
    /**
     * Kotlin's union builds a LinkedHashSet, which the cast relies on: items of a come first, then
     * the items of b not yet present.
     */
    public static <T> LinkedHashSet<T> union(Iterable<T> a, Iterable<T> b) { return (LinkedHashSet<T>) CollectionsKt.union(a, b); }
}
