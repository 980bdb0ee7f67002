package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's equality and lateinit checks, under the name the code imports. */
public final class Delay {
    private Delay() {}

    public static boolean sameAs(Object a, Object b) { return Intrinsics.areEqual(a, b); }
    public static void uninitialized(String name) { Intrinsics.throwUninitializedPropertyAccessException(name); }
}
