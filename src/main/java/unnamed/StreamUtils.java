package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

/** Kotlin's InputStream.copyTo, under the name the code imports. */
public final class StreamUtils {
    private StreamUtils() {}
    public static long copy(InputStream in, OutputStream out, int bufferSize) { return ByteStreamsKt.copyTo(in, out, bufferSize); }

    public static long copyTo(InputStream in, OutputStream out, int bufferSize) throws IOException { return ByteStreamsKt.copyTo(in, out, bufferSize); }
}
