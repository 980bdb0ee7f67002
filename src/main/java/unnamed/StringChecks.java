package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's string helpers, under the name the code imports. */
public final class StringChecks {
    private StringChecks() {}

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }
    public static boolean endsWith(String s, String suffix, boolean ignoreCase) { return StringsKt.endsWith(s, suffix, ignoreCase); }
}
