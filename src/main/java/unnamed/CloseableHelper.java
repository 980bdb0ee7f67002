package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Kotlin's closeFinally (the close step of use {}), under the name the code imports. */
public final class CloseableHelper {
    private CloseableHelper() {}

    public static void closeFinally(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
    public static void closeSuppressed(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
    public static void closeWithCause(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}
