/*
 * Static bridges to Kotlin's StringsKt with fixed defaults: ignoreCase false where no flag is
 * taken, a split limit of 0 (no limit), and substringBefore returning the whole text when the
 * delimiter is absent. Some pairs are the same call under two names: contains and
 * containsIgnoreCase with a CharSequence, and split and splitChars.
 */
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/** Kotlin's string functions, under the name the code imports. */
public final class KotlinStrings {
    private KotlinStrings() {}

    public static boolean contains(CharSequence text, char c) { return StringsKt.contains(text, c, false); }
    /** The mask is Kotlin's default-argument mask; only startIndex is given, ignoreCase stays false. */
    public static int indexOf(CharSequence text, char c, int startIndex, int mask) { return StringsKt.indexOf(text, c, startIndex, false); }
    public static boolean isBlank(CharSequence text) { return StringsKt.isBlank(text); }
    /**
     * Splits on \r\n, \n and \r, so "a\r\nb\n" gives [a, b, ""].
     */
    public static List<String> lines(CharSequence text) { return StringsKt.lines(text); }
    /**
     * missing is returned when there is no delimiter; e.g. "game.nsp" with '.' gives "nsp", while
     * "game" gives missing.
     */
    public static String substringAfterLast(String text, char delimiter, String missing) { return StringsKt.substringAfterLast(text, delimiter, missing); }
    /**
     * E.g. "a.b.c" with '.' gives "a", and "abc" comes back whole.
     */
    public static String substringBefore(String text, char delimiter) { return StringsKt.substringBefore(text, delimiter, text); }
    public static CharSequence trim(CharSequence text) { return StringsKt.trim(text); }
    public static boolean containsIgnoreCase(CharSequence text, CharSequence other, boolean ignoreCase) { return StringsKt.contains(text, other, ignoreCase); }
    /**
     * Strips every trailing copy of c: "path///" with '/' gives "path".
     */
    public static String trimEnd(String text, char c) { return StringsKt.trimEnd(text, new char[]{c}); }
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) { return StringsKt.contains(text, other, ignoreCase); }
    /**
     * Adjacent delimiters yield empty strings: "a,,b" split on ',' gives [a, "", b].
     */
    public static List<String> split(CharSequence text, char[] delimiters) { return StringsKt.split(text, delimiters, false, 0); }
    /**
     * The text is the second argument. An n past the length returns the whole text, and a negative
     * n makes Kotlin throw.
     */
    public static String takeLast(int n, String text) { return StringsKt.takeLast(text, n); }
    public static boolean endsWith(String text, String suffix, boolean ignoreCase) { return StringsKt.endsWith(text, suffix, ignoreCase); }
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) { return StringsKt.startsWith(text, prefix, ignoreCase); }
    public static List<String> splitChars(CharSequence text, char[] delimiters) { return StringsKt.split(text, delimiters, false, 0); }
}
