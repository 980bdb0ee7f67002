package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Kotlin's string equality and startsWith, under the name the code imports. */
public final class TextMatch {
    private TextMatch() {}

    public static boolean same(Object a, Object b) { return Intrinsics.areEqual(a, b); }
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) { return StringsKt.startsWith(text, prefix, ignoreCase); }
}
