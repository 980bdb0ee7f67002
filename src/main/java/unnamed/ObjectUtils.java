package unnamed;

/** Kotlin's Intrinsics.areEqual, under the name the code imports. */
public final class ObjectUtils {
    private ObjectUtils() {}

    public static boolean areEqual(Object a, Object b) { return kotlin.jvm.internal.Intrinsics.areEqual(a, b); }
}
