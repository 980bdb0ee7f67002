package unnamed;

import kotlin.text.Regex;

/** Kotlin's Regex, under the name the code imports. */
public final class GameIdPattern {
    private final Regex regex;

    public GameIdPattern(String pattern) { this.regex = new Regex(pattern); }

    public boolean matches(CharSequence input) { return regex.matches(input); }
}
