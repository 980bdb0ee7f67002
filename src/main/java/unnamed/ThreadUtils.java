package unnamed;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

/** Kotlin's thread(name = ...) { }: a started thread, under the name the code imports. */
public final class ThreadUtils {
    private ThreadUtils() {}
    public static Thread startThread(String name, Function0<Unit> block) { return ThreadsKt.thread(true, false, null, name, -1, block); }
}
