package unnamed;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/** Kotlin's thread(name = ...) { } and coerceIn, under the name the code imports. */
public final class MiscUtils {
    private MiscUtils() {}
    public static Thread startThread(String name, Function0<Unit> block) { return ThreadsKt.thread(true, false, null, name, -1, block); }
    public static int coerceIn(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }
}
