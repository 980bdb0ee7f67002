/*
 * Writes one error-level log line made of the caller's prefix followed by the file's path.
 */
package unnamed;

import android.util.Log;

import java.io.File;

/** Failure-report outlines. */
public final class Checks {
    private Checks() {}

    public static void reportFailure(File file, String prefix) { Log.e("MetroidPrime2Port", prefix + file); }
}
