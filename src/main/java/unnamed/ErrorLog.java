package unnamed;

import android.util.Log;

/** Logging outlines shared by several callers. */
public final class ErrorLog {
    private ErrorLog() {}

    public static void logError(String path, String prefix) { Log.e("AssetCopyUtil", prefix + path); }
    /** Kotlin's error(): throws IllegalStateException with the message. */
    public static Void fail(String message) { throw new IllegalStateException(message); }
    public static void unreachable() { throw new kotlin.NoWhenBranchMatchedException(); }
}
