package unnamed;

import kotlin.text.MatchResult;

/** Kotlin's MatchResult, under the name the code imports. */
public final class RegexMatch {
    private final MatchResult result;

    public RegexMatch(MatchResult result) { this.result = result; }

    public MatchGroups getGroupValues() { return new MatchGroups(result.getGroupValues()); }
}
