package unnamed;

import android.util.Log;

/** Logging outlines shared by several callers. */
public final class ErrorLog {
    private ErrorLog() {}

    public static void logError(String path, String prefix) { Log.e("AssetCopyUtil", prefix + path); }
}
