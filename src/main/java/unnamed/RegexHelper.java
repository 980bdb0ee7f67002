package unnamed;

import java.util.regex.Matcher;

import kotlin.text.Regex;

/** Kotlin's Regex.find over a Matcher's pattern, under the name the code imports. */
public final class RegexHelper {
    private RegexHelper() {}

    public static RegexMatch find(Matcher matcher, int from, CharSequence input) { kotlin.text.MatchResult m = new Regex(matcher.pattern()).find(input, from); return m == null ? null : new RegexMatch(m); }
}
