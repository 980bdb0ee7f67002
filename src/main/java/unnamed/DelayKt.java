package unnamed;

/** Kotlin's Intrinsics.areEqual, under the name the code imports. */
public final class DelayKt {
    private DelayKt() {}

    public static boolean sameAs(Object a, Object b) { return kotlin.jvm.internal.Intrinsics.areEqual(a, b); }
    public static long copyStream(java.io.InputStream in, java.io.OutputStream out, int bufferSize) { return kotlin.io.ByteStreamsKt.copyTo(in, out, bufferSize); }
    public static boolean pathEquals(Object a, Object b) { return kotlin.jvm.internal.Intrinsics.areEqual(a, b); }
}
