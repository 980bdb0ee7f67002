package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's string functions, under their minified names. */
public final class zy2 {
    private zy2() {}

    public static boolean L(String text, String suffix, boolean ignoreCase) { return StringsKt.endsWith(text, suffix, ignoreCase); }
    public static Long V(String text) { return StringsKt.toLongOrNull(text); }
    public static boolean T(String text, String prefix, boolean ignoreCase) { return StringsKt.startsWith(text, prefix, ignoreCase); }
}
