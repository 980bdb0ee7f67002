package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's areEqual, under the name the code imports. */
public final class EqualityUtils {
    private EqualityUtils() {}
    public static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }
}
