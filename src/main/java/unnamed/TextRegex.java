package unnamed;

import kotlin.text.Regex;

/** Kotlin's Regex, under the name the code imports. */
public final class TextRegex {
    private final Regex regex;

    public TextRegex(String pattern) { this.regex = new Regex(pattern); }

    public String replace(CharSequence input, String replacement) { return regex.replace(input, replacement); }
    public boolean containsMatchIn(CharSequence input) { return regex.containsMatchIn(input); }
    public TextRegex(String pattern, int flags) { this.regex = new Regex(pattern, kotlin.text.RegexOption.values()[flags]); }
}
