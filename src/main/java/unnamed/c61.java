package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's Intrinsics.areEqual, under its minified name. */
public final class c61 {
    private c61() {}

    public static boolean k(Object a, Object b) { return Intrinsics.areEqual(a, b); }
    public static long w(java.io.InputStream in, java.io.OutputStream out, int bufferSize) { return kotlin.io.ByteStreamsKt.copyTo(in, out, bufferSize); }
    public static void b0(String name) { Intrinsics.throwUninitializedPropertyAccessException(name); }
}
