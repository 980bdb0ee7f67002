/*
 * Passes three Kotlin string functions through to Java callers: the text before a delimiter, a
 * split on characters, and a contains that can ignore case.
 */
package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/** Kotlin's string functions, under the name the code imports. */
public final class StringUtils {
    private StringUtils() {}
    /**
     * When the delimiter is absent, the whole text is returned.
     */
    public static String prefixBefore(String text, char delimiter) { return StringsKt.substringBefore(text, delimiter, text); }
    public static List<String> split(CharSequence text, char[] delimiters) { return StringsKt.split(text, delimiters, false, 0); }
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) { return StringsKt.contains(text, other, ignoreCase); }
}
