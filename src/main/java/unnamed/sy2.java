package unnamed;

import java.util.List;
import kotlin.text.StringsKt;

/** Kotlin's string functions, under their minified names. */
public final class sy2 {
    private sy2() {}

    public static boolean e0(CharSequence text) { return StringsKt.isBlank(text); }
    public static String r0(String text, char delimiter, String missing) { return StringsKt.substringAfterLast(text, delimiter, missing); }
    public static String t0(String text, char delimiter) { return StringsKt.substringBeforeLast(text, delimiter, text); }
    public static CharSequence v0(CharSequence text) { return StringsKt.trim(text); }
    /** The mask is Kotlin's default-argument mask; only startIndex is given, ignoreCase stays false. */
    public static int b0(CharSequence text, char c, int startIndex, int mask) { return StringsKt.indexOf(text, c, startIndex, false); }
    public static List<String> i0(CharSequence text) { return StringsKt.lines(text); }
    public static CharSequence x0(CharSequence text) { return StringsKt.trimEnd(text); }
}
