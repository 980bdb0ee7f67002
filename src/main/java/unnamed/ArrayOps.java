package unnamed;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.ArraysKt;

/** Kotlin's array helpers, under the name the code imports. */
public final class ArrayOps {
    private ArrayOps() {}

    public static byte[] copyRange(int from, byte[] array, int to) { return ArraysKt.copyOfRange(array, from, to); }
    public static <T> List<T> sortedWith(T[] array, Comparator<? super T> comparator) { return ArraysKt.sortedWith(array, comparator); }
}
