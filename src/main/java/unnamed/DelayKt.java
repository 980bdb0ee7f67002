package unnamed;

/** Kotlin's Intrinsics.areEqual, under the name the code imports. */
public final class DelayKt {
    private DelayKt() {}

    public static boolean sameAs(Object a, Object b) { return kotlin.jvm.internal.Intrinsics.areEqual(a, b); }
}
