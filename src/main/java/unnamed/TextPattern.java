package unnamed;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Kotlin's Regex(pattern, option by ordinal; 0 is IGNORE_CASE), under the name the code imports; a title matches when the pattern is found anywhere in it. */
public final class TextPattern {
    private final Regex regex;

    public TextPattern(String pattern, int flags) { this.regex = new Regex(pattern, RegexOption.values()[flags]); }

    public boolean test(CharSequence input) { return regex.containsMatchIn(input); }
    public boolean containsMatch(CharSequence input) { return regex.containsMatchIn(input); }
    public boolean containsMatchIn(CharSequence input) { return regex.containsMatchIn(input); }
    public boolean matches(CharSequence input) { return regex.containsMatchIn(input); }
}
