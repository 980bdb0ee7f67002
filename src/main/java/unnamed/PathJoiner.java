package unnamed;

import kotlin.collections.ArraysKt;

/** Kotlin's joinToString("/") over path parts; the mask is Kotlin's default-argument mask (only the separator given). */
public final class PathJoiner {
    private PathJoiner() {}

    public static String join(int mask, String[] parts) { return ArraysKt.joinToString(parts, "/", "", "", -1, "...", null); }
}
