package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's string helpers, under the name the code imports. */
public final class TextSearch {
    private TextSearch() {}

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }
    public static String substringAfterLast(String s, char delimiter, String missing) { return StringsKt.substringAfterLast(s, delimiter, missing); }
}
