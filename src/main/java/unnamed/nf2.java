package unnamed;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Kotlin's Regex, under its minified name. */
public final class nf2 {
    private final Regex regex;

    public nf2(String pattern) { this.regex = new Regex(pattern); }
    /** The option is given by its place in RegexOption (0 = IGNORE_CASE). */
    public nf2(String pattern, int option) { this.regex = new Regex(pattern, RegexOption.values()[option]); }

    public boolean a(CharSequence input) { return regex.containsMatchIn(input); }
    public boolean b(CharSequence input) { return regex.matches(input); }
    public String c(CharSequence input, String replacement) { return regex.replace(input, replacement); }
}
