/*
 * Static pass-throughs to Kotlin's collection and array helpers, so Java code can call them by
 * these names; each method returns whatever the Kotlin function returns. Several names reach the
 * same function: listOfOne and singletonList both call listOf with one item, copyRange and
 * copyOfRange both copy bytes, and arrayListOf and toArrayList both build a new ArrayList.
 */
package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import java.util.Set;

/** Kotlin's listOf/asList, under the name the code imports. */
public final class ArrayUtils {
    /**
     * Holds only static methods and cannot be instantiated.
     */
    private ArrayUtils() {}

    @SafeVarargs public static <T> List<T> listOf(T... items) { return CollectionsKt.listOf(items); }
    public static <T> List<T> listOfOne(T item) { return CollectionsKt.listOf(item); }
    @SafeVarargs public static <T> List<T> asList(T... items) { return ArraysKt.asList(items); }
    /**
     * Takes from before the array, unlike Kotlin's order; the range includes from and excludes to,
     * so copyRange(1, {10, 20, 30}, 3) gives {20, 30}.
     */
    public static byte[] copyRange(int from, byte[] items, int to) { return ArraysKt.copyOfRange(items, from, to); }
    public static <T> Set<T> toSet(T[] items) { return ArraysKt.toSet(items); }
    public static <T> List<T> singletonList(T item) { return CollectionsKt.listOf(item); }
    /**
     * Size minus one, so an empty list gives -1.
     */
    public static int lastIndex(List<?> items) { return CollectionsKt.getLastIndex(items); }
    public static <T> java.util.ArrayList<T> arrayListOf(T[] items) { return CollectionsKt.arrayListOf(items); }
    public static byte[] copyOfRange(int from, byte[] array, int to) { return ArraysKt.copyOfRange(array, from, to); }
    public static <T> List<T> sortedWith(T[] array, java.util.Comparator<? super T> comparator) { return ArraysKt.sortedWith(array, comparator); }
    public static <T> java.util.ArrayList<T> toArrayList(T[] items) { return CollectionsKt.arrayListOf(items); }
    public static <T> List<T> toList(T[] items) { return ArraysKt.toList(items); }
    public static <T> List<T> toMutableList(T[] items) { return ArraysKt.toMutableList(items); }
}
