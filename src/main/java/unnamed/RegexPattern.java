package unnamed;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Kotlin's Regex(pattern, option by ordinal; 0 is IGNORE_CASE), under the name the code imports; a title matches when the pattern is found anywhere in it. */
public final class RegexPattern {
    private final Regex regex;

    public RegexPattern(String pattern, int flags) { this.regex = new Regex(pattern, RegexOption.values()[flags]); }

    public boolean containsMatch(CharSequence input) { return regex.containsMatchIn(input); }
}
