package com.sytanex.nebulos.api.ui;

import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Cleans a raw identifier - a ROM path, a content URI string - into the
 * human game title the menu shows: strip the query, the path, anything
 * up to the last colon, the extension, catalogue tags; flatten
 * underscores and whitespace.
 */
public final class TitleGuess {
    public static final int $stable = 0;

    private TitleGuess() {
    }

    public static final TitleGuess INSTANCE = new TitleGuess();

    /**
     * Removes a bracketed tag and the whitespace before it. Open and close brackets need not
     * match, so "(USA]" is removed too.
     */
    private static final Regex tags = new Regex("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]");

    /**
     * Only one trailing extension of 1 to 5 letters or digits is removed: "game.tar.gz" becomes
     * "game.tar".
     */
    private static final Regex exts = new Regex("\\.[A-Za-z0-9]{1,5}$");

    /**
     * Pure cleaner for one raw identifier; empty when nothing survives.
     */
    public final String clean(String raw) {
        // Worked example: "tree/primary%3AGames%2FSuper_Game%20(USA).nsp?x=1" becomes "Super_Game
        // (USA).nsp", then "Super_Game (USA)", then "Super_Game", and finally "Super Game".
        String s = StringsKt.trimEnd(StringsKt.substringBefore(raw, '?', raw), '/');
        try {
            // A literal '+' is escaped first so URLDecoder keeps it instead of turning it into a
            // space. Malformed escapes throw, leaving s undecoded.
            s = URLDecoder.decode(StringsKt.replace(s, "+", "%2B", false), "UTF-8");
        } catch (Exception ignored) {
        }
        // Decoding happens before splitting, so an encoded %2F counts as a path separator.
        s = StringsKt.substringAfterLast(s, '/', s);
        s = StringsKt.substringAfterLast(s, ':', s);
        s = exts.replace(s, "");
        /* tags only go when something is left without them */
        String untagged = StringsKt.trim(tags.replace(s, "")).toString();
        // Example: "[BIOS]" alone would clean to nothing, so it is kept as "[BIOS]".
        String result = (untagged.length() > 0 ? untagged : s).replace('_', ' ');
        return StringsKt.trim(Pattern.compile("\\s+").matcher(result).replaceAll(" ")).toString();
    }

    /**
     * Returns the trimmed explicit title when given, else walks candidates
     * best-first, returning the first id that cleans to a title
     */
    public final String fromCandidates(
        String explicit,
        List<String> candidates
    ) {
        if (explicit != null) {
            // A blank explicit title counts as absent.
            if (StringsKt.isBlank(explicit)) explicit = null;
            if (explicit != null) {
                return StringsKt.trim(explicit).toString();
            }
        }
        for (String candidate : candidates) {
            // Blank ids and ids longer than 2048 chars are skipped before any cleaning.
            if (StringsKt.isBlank(candidate) || candidate.length() > 2048)
                continue;
            /* only ids that look like a path or a file name */
            if (!StringsKt.contains(candidate, '/', false) && !exts.containsMatchIn(candidate))
                continue;
            String cleaned = clean(candidate);
            if (cleaned.length() <= 0) cleaned = null;
            if (cleaned != null) return cleaned;
        }
        // Returns an empty string, never null, when no candidate yields a title.
        return "";
    }
}
