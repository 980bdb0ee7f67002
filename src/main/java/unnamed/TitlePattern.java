package unnamed;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Kotlin's Regex(pattern, option by ordinal; 0 is IGNORE_CASE), under the name the code imports; a title matches when the pattern is found anywhere in it. */
public final class TitlePattern {
    private final Regex regex;

    public TitlePattern(String pattern, int flags) { this.regex = new Regex(pattern, RegexOption.values()[flags]); }

    public boolean matches(CharSequence input) { return regex.containsMatchIn(input); }
    public boolean containsMatch(CharSequence input) { return regex.containsMatchIn(input); }
    public boolean containsMatchIn(CharSequence input) { return regex.containsMatchIn(input); }
}
