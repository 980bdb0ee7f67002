package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

/** Kotlin's Intrinsics.areEqual and InputStream.copyTo, under the name the code imports. */
public final class CoreUtils {
    private CoreUtils() {}

    public static boolean areEqual(Object a, Object b) { return Intrinsics.areEqual(a, b); }
    public static long copyTo(InputStream in, OutputStream out, int bufferSize) throws IOException { return ByteStreamsKt.copyTo(in, out, bufferSize); }
}
