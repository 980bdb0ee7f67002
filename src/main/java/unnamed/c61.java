package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's Intrinsics.areEqual, under its minified name. */
public final class c61 {
    private c61() {}

    public static boolean k(Object a, Object b) { return Intrinsics.areEqual(a, b); }
    public static void b0(String name) { Intrinsics.throwUninitializedPropertyAccessException(name); }
}
