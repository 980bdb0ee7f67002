package unnamed;

import java.util.regex.Matcher;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

/** Kotlin's Regex.find from a position, under the name the code imports. */
public final class RegexMatching {
    private RegexMatching() {}
    public static MatchResult find(Matcher matcher, int from, CharSequence input) { return new Regex(matcher.pattern().pattern()).find(input, from); }
}
