/*
 * More static pass-throughs to Kotlin's array and set helpers: building sets, filling float and
 * boolean arrays in place, sorting, and copying byte ranges. Several names reach the same call, so
 * clear, zeroFill, clearFloats and fill behave alike, as do copyOfRange, copyRange and sliceBytes.
 */
package unnamed;

import kotlin.collections.ArraysKt;
import java.util.Set;

import kotlin.collections.SetsKt;
import java.util.List;
import kotlin.collections.ArraysKt;

/** Kotlin's setOf, under the name the code imports. */
public final class ArrayUtils2 {
    private ArrayUtils2() {}

    /**
     * Kotlin's setOf drops duplicates and keeps the order in which items first appear.
     */
    @SafeVarargs public static <T> Set<T> setOf(T... items) { return SetsKt.setOf(items); }
    public static <T> List<T> toList(T[] items) { return ArraysKt.toList(items); }
    /**
     * Sets every element of the array to 0 in place; an empty array is left as is.
     */
    public static void clear(float[] items) { ArraysKt.fill(items, 0f, 0, items.length); }
    public static void zeroFill(float[] items) { ArraysKt.fill(items, 0f, 0, items.length); }
    @SafeVarargs public static <T> Set<T> toSet(T... items) { return kotlin.collections.ArraysKt.toSet(items); }
    /**
     * Sorts the given array in place, while sortedWith below returns a new list and leaves the
     * array unchanged.
     */
    public static <T> void sortWith(T[] items, java.util.Comparator<? super T> comparator) { kotlin.collections.ArraysKt.sortWith(items, comparator); }
    public static void clearFloats(float[] array) { kotlin.collections.ArraysKt.fill(array, 0f, 0, array.length); }
    public static void fill(float[] array) { kotlin.collections.ArraysKt.fill(array, 0f, 0, array.length); }
    /**
     * Sets every element to false in place.
     */
    public static void clearBooleans(boolean[] array) { kotlin.collections.ArraysKt.fill(array, false, 0, array.length); }
    /**
     * Takes from first and copies from up to but not including to; Kotlin throws when to exceeds
     * the length or from is greater than to.
     */
    public static byte[] copyOfRange(int from, byte[] array, int to) { return kotlin.collections.ArraysKt.copyOfRange(array, from, to); }
    public static byte[] copyRange(int from, byte[] array, int to) { return kotlin.collections.ArraysKt.copyOfRange(array, from, to); }
    public static byte[] sliceBytes(int from, byte[] array, int to) { return kotlin.collections.ArraysKt.copyOfRange(array, from, to); }
    public static <T> java.util.List<T> sortedWith(T[] array, java.util.Comparator<? super T> comparator) { return kotlin.collections.ArraysKt.sortedWith(array, comparator); }
}
