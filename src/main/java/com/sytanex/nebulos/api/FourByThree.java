package com.sytanex.nebulos.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import unnamed.Failure;
import unnamed.HashUtil;

/**
 * 4:3 screen fill for the supported Dolphin titles. apply() rewrites a game's INI:
 * Widescreen = False under [Wii], SuggestedAspectRatio = 2 under [Video_Settings] and,
 * for some titles, a Gecko code filed under [Gecko] and enabled in [Gecko_Enabled];
 * turning it off strips those again. The per-game state is kept in shared preferences
 * and, when never set, defaults on for screens no wider than 3:2 (see defaultOn).
 */
public final class FourByThree {

    /**
     * The only instance; per-game state lives in shared preferences, not in this object.
     */
    public static final FourByThree INSTANCE = new FourByThree();

    private FourByThree() {}

    /** A Gecko code: the name it's filed under in the INI plus its code body lines. */
    public static final class Gecko {
        public Gecko(@NonNull final String name, @NonNull final List<String> lines) {
            this.name = name;
            this.lines = lines;
        }
        @NonNull private final String name;
        @NonNull private final List<String> lines;

        @NonNull
        public final List<String> getLines() {
            return lines;
        }

        @NonNull
        public final String getName() {
            return name;
        }
    }

    /** SMG1. */
    @NonNull private static final Regex SMG1 = new Regex("^RMG[EPJK]01$");
    /** SMG2. */
    @NonNull private static final Regex SMG2 = new Regex("^SB4[EPJK]01$");

    /** Other M 4:3 Gecko code (remove borders, Dolphin Wiki). */
    @NonNull private static final List<String> OTHER_M_GECKO = CollectionsKt.listOf(
        "04103f94 C0A28B10",
        "C2103F7C 00000002",

        "C2228B10 EFB100B2",
        "60000000 00000000",
        "C213EB88 00000005",
        "2C000000 4082000C",
        "60000001 48000008",
        "60000002 98028BEF",
        "C8828E58 60000000",
        "60000000 00000000",

        "C213ECF0 0000000D",
        "886D9042 2C030000",
        "40820028 3E803F40",
        "92828B10 3E803F80",
        "92828B0C 38600001",
        "986D9042 38600000",
        "98620000 48000030",
        "8A628BEF 2C130001",
        "41820008 98620000",
        "88620000 2C030000",
        "4182FFC4 3E803F80",
        "92828B10 3E803F80",
        "92828B0C 886D9042",
        "60000000 00000000"
    );

    /** NSMBW 4:3 fill (Dolphin Wiki, NTSC-U rev2 port). */
    @NonNull private static final List<String> NSMBW_GECKO = CollectionsKt.listOf(
        "201C4240 886505FB",
        "C20946D0 00000004",

        "48000009 3F3B13B1",
        "7C6802A6 C0830000",
        "EC212024 EFFF0132",
        "EC220072 00000000",

        "0442C59C 3F400000",
        "0400713C 38000000",
        "0408A400 38600001",
        "040E259C 38000001",
        "020E25AE 0000A9E0",
        "020E25B2 0000000C",

        "040E27DC 38000001",

        "0442E700 3FAAAAAB",
        "0442E6FC 42965B3A",

        "040B54B0 38600001",
        "040B54B4 4E800020",

        "04006D34 38600000",
        "0400706C 38600000",

        "C2254478 00000009",
        "48000009 3FB3A62D",
        "7D6802A6 819F00B0",
        "3D403FE9 614A8B3A",
        "7C0C5000 40820024",
        "809F00A8 2C040000",
        "41820018 C13F0030",
        "C10B0000 ED290232",
        "D13F0044 60000000",
        "809F00A8 00000000",

        "C2254474 0000000B",
        "48000009 BE170A3D",
        "7D6802A6 819F00B0",
        "3D403FE9 614A8B3A",
        "7C0C5000 40820034",
        "809F00A8 2C040000",
        "41820028 C01F00BC",
        "C03F00C0 EC40082A",
        "EC600828 EC421824",
        "C08B0000 EC841028",
        "D09F004C 60000000",
        "901F0070 00000000",

        "E0000000 80008000"
    );

    /** Names of the Gecko codes this class writes; removeGecko strips only these. */
    private static final Set<String> GECKO_NAMES = SetsKt.setOf(
        "Nebulos 4:3 Remove Borders [Dolphin Wiki]",
        "Nebulos 4:3 Fill Screen [Dolphin Wiki NTSC-U 4:3, rev2 port]"
    );

    /** Gecko name for Metroid Other M. */
    private static final String OTHER_M_NAME = "Nebulos 4:3 Remove Borders [Dolphin Wiki]";

    /** True for the game IDs this feature handles. */
    public boolean supports(@Nullable final String productId) {
        // Null is unsupported. SMG1, SMG2 and Prime Trilogy are supported but have no Gecko code,
        // so they get only the two INI keys.
        return productId != null &&
            (SMG1.matches(productId) || SMG2.matches(productId) ||
                NSMBW.matches(productId) || OTHER_M.matches(productId) || PRIME_TRILOGY.matches(productId));
    }

    /** True when geckoFor has a Gecko code for [productId]. */
    public boolean needsGecko(@NonNull final String productId) {
        // geckoFor matches exact IDs (R3OE01, SMNE01), so other regions of those titles pass
        // supports() but get no Gecko code.
        return geckoFor(productId) != null;
    }

    /** True when the 4:3 fill is on for a supported title whose fill needs a Gecko code. */
    public boolean needsCheats(@NonNull final Context context, @Nullable final String productId) {
        // isEnabled is evaluated last, so preferences are read only for supported titles that
        // carry a Gecko code.
        return productId != null && supports(productId) && needsGecko(productId) &&
            isEnabled(context, productId);
    }

    @NonNull
    public static final String PREFS_FILE = "nebulos";
    /**
     * Keys are the prefix plus the product ID, e.g. "fourthree_RMGE01"; renaming this or
     * PREFS_FILE makes every saved choice read as unset.
     */
    private static final String KEY_PREFIX = "fourthree_";

    private SharedPreferences prefs(@NonNull final Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public final void setEnabled(@NonNull final Context context, @NonNull final String productId,
                                 final boolean enabled) {
        // SharedPreferences.apply updates the in-memory map at once, so a following isEnabled
        // already sees the new value.
        prefs(context).edit().putBoolean(KEY_PREFIX + productId, enabled).apply();
    }

    /**
     * The effective on/off state: the saved per-game value when the player has touched
     * the toggle, otherwise (or when reading it fails) defaultOn for the screen size.
     */
    public final boolean isEnabled(@NonNull final Context context, @NonNull final String productId) {
        Object saved;
        try {
            if (prefs(context).contains(KEY_PREFIX + productId)) {
                // The false default is never used because contains() was checked first; a
                // non-boolean value under this key throws and is treated as unset below.
                saved = prefs(context).getBoolean(KEY_PREFIX + productId, false);
            } else {
                saved = null;
            }
        } catch (Throwable e) {
            saved = new Failure(e);
        }
        // Both "never set" and "read failed" fall through to the screen-size default.
        final Boolean stored = (Boolean) (!(saved instanceof Failure) ? saved : null);
        if (stored != null) return stored;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return defaultOn(metrics.widthPixels, metrics.heightPixels);
    }

    public final void toggle(@NonNull final Context context, @NonNull final String productId) {
        // Toggling stores an explicit value, so after the first toggle the screen-size default no
        // longer applies to this game.
        setEnabled(context, productId, !isEnabled(context, productId));
    }

    /** Default state for a screen: on when long side / short side is at most SCREEN_THRESHOLD. */
    public final boolean defaultOn(final int widthPixels, final int heightPixels) {
        // Using long and short sides makes portrait and landscape give the same ratio.
        final float longSide = Math.max(widthPixels, heightPixels);
        final float shortSide = Math.min(widthPixels, heightPixels);
        // Example: 2400x1080 gives 2.22 (off), 2048x1536 gives 1.33 (on), 1920x1280 gives exactly
        // 1.5 (on, the bound is inclusive). A zero or negative side gives off rather than dividing
        // by zero.
        return shortSide > 0 && (longSide / shortSide) <= SCREEN_THRESHOLD;
    }

    /**
     * The option's state label ("On"/"Off"), with a restart note appended when the
     * current state differs from [previewValue].
     */
    @NonNull
    public final String optionValue(@NonNull final Context context, @NonNull final String productId,
                                    final boolean previewValue) {
        final boolean enabled = isEnabled(context, productId);
        // Example: state on, previewValue false gives "On - restart game"; equal values give a
        // bare "On" or "Off".
        return enabled ? "On" + (enabled != previewValue ? " - restart game" : "") :
            "Off" + (enabled != previewValue ? " - restart game" : "");
    }

    /**
     * Makes GameSettings/[productId].ini under [userRoot] reflect the saved preference,
     * only when [productId] is supported. Rewrites only on change, creating the file when
     * missing and deleting it when the result is blank.
     * @return true if the 4:3 fill is now on for the title, false if not or unsupported.
     */
    public final boolean prepare(@NonNull final Context context, @NonNull final File userRoot,
                                 @Nullable final String productId) {
        if (productId == null || !supports(productId)) return false;
        final var enabled = isEnabled(context, productId);

        final var gameSettings = new File(userRoot, "GameSettings");
        // mkdirs is a no-op when the folder already exists.
        gameSettings.mkdirs();
        final var file = new File(gameSettings, productId + ".ini");
        // A missing file is treated as empty text, so turning the fill on creates it.
        final var current = file.isFile() ? FilesKt.readText(file, Charsets.UTF_8) : "";
        final var updated = apply(current, productId, enabled);
        // The file is touched only when the text changed; a blank result deletes the file instead
        // of leaving an empty INI.
        if (!updated.equals(current)) {
            if (StringsKt.isBlank(updated)) file.delete();
            else FilesKt.writeText(file, updated, Charsets.UTF_8);
        }
        return enabled;
    }

    /**
     * Pure text transform: apply the 4:3 setting to an existing game INI (or an empty one
     * when the file doesn't exist yet). First strips the feature's prior contribution
     * ([Wii] Widescreen, [Video_Settings] SuggestedAspectRatio and our Gecko codes) and
     * drops the sections that cleaning left empty, then, when enabled for a supported
     * title, sets Widescreen = False and SuggestedAspectRatio = 2 and adds the title's
     * Gecko code, if any.
     */
    public final String apply(@NonNull final String text, @NonNull final String productId, final boolean enabled) {
        // strip the prior contribution: Wii Widescreen, SuggestedAspectRatio and our Gecko codes
        final var core = removeGecko$nebulos_api(removeKey$nebulos_api(
            removeKey$nebulos_api(text, "Wii", "Widescreen"),
            "Video_Settings", "SuggestedAspectRatio"));
        // Stripping must come first: setKey and addGecko only insert, so skipping the removal
        // would add a second Widescreen line or a second copy of the code on every apply.
        if (!enabled || !supports(productId)) {
            final var trimmed = StringsKt.trimEnd(core, '\n');
            // Trailing newlines are cut to exactly one; empty text stays "" so prepare deletes the
            // file.
            return trimmed.isEmpty() ? "" : HashUtil.addSuffix(trimmed, "\n");
        }
        // Each key goes directly under its header, so the result holds one line per key however
        // often apply runs.
        final var paired = setKey$nebulos_api(setKey$nebulos_api(core, "Wii", "Widescreen", "False"),
            "Video_Settings", "SuggestedAspectRatio", "2");
        final var gecko = geckoFor(productId);
        return gecko != null ? addGecko$nebulos_api(paired, gecko) : paired;
    }

    /** The per-game Gecko, or null when this game doesn't use one. */
    @Nullable
    public final Gecko geckoFor(@Nullable final String productId) {
        // apply() appends these when the feature is on
        if ("R3OE01".equals(productId)) return new Gecko(OTHER_M_NAME, OTHER_M_GECKO);
        // NSMBW_NAME and OTHER_M_NAME must stay listed in GECKO_NAMES, or removeGecko never strips
        // them and every apply adds another copy.
        if ("SMNE01".equals(productId)) return new Gecko(NSMBW_NAME, NSMBW_GECKO);
        return null;
    }

    @NonNull private static final String NSMBW_NAME = "Nebulos 4:3 Fill Screen [Dolphin Wiki NTSC-U 4:3, rev2 port]";

    public final List<String> getOTHER_M_GECKO() {
        return OTHER_M_GECKO;
    }

    public final List<String> getNSMBW_GECKO() {
        return NSMBW_GECKO;
    }

    /** File a Gecko code in the INI: its $name and lines right after the [Gecko] header, and
        its bare $name right after the [Gecko_Enabled] header, creating either section at
        the end when missing. */
    public final String addGecko$nebulos_api(@NonNull final String text, @NonNull final Gecko gecko) {
        // The block is "$name" followed by the body lines, the layout removeGecko expects.
        final var codeBlock = CollectionsKt.plus(CollectionsKt.listOf(new String[]{"$" + gecko.getName()}), gecko.getLines());
        final var lines = new ArrayList<String>(StringsKt.lines(text));
        var head = -1;
        // The header match is exact and case-sensitive after trimming, while removeGecko compares
        // section names ignoring case.
        for (var i = 0; i < lines.size(); ++i) if (StringsKt.equals(StringsKt.trim(lines.get(i)).toString(), "[Gecko]", false)) {
            head = i;
            break;
        }
        if (head < 0) {
            while (!lines.isEmpty() && StringsKt.isBlank(CollectionsKt.last(lines))) lines.remove(lines.size() - 1);
            if (!lines.isEmpty()) lines.add("");
            lines.add("[Gecko]");
            CollectionsKt.addAll(lines, codeBlock);
        } else {
            // Inserted right after the header, so this code comes before any codes already in the
            // section.
            lines.addAll(head + 1, codeBlock);
        }

        var enabledHead = -1;
        for (var i = 0; i < lines.size(); ++i) if (StringsKt.equals(StringsKt.trim(lines.get(i)).toString(), "[Gecko_Enabled]", false)) {
            enabledHead = i;
            break;
        }
        if (enabledHead < 0) {
            while (!lines.isEmpty() && StringsKt.isBlank(CollectionsKt.last(lines))) lines.remove(lines.size() - 1);
            // lines is never empty here, since the [Gecko] section was just ensured above.
            lines.add("");
            lines.add("[Gecko_Enabled]");
            // The enabled entry uses the bare name, e.g. "$Nebulos 4:3 Remove Borders" for
            // "Nebulos 4:3 Remove Borders [Dolphin Wiki]".
            lines.add("$" + bareName(gecko.getName()));
        } else {
            lines.add(enabledHead + 1, "$" + bareName(gecko.getName()));
        }
        // Trailing newlines are collapsed to a single final "\n".
        return HashUtil.addSuffix(StringsKt.trimEnd(CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null), '\n'), "\n");
    }

    /** The $name without a trailing bracketed annotation, for the [Gecko_Enabled] entry. */
    @NonNull
    public final String bareName(@NonNull final String name) {
        // With no '[' the whole name is kept, trimmed; with one, e.g. "A [B]" gives "A".
        return StringsKt.trim(StringsKt.substringBefore(name, '[', name)).toString();
    }

    /** Drop our [Gecko] codes (the $name line + its body, up to the next $) and their
        [Gecko_Enabled] "$name" lines, matched against GECKO_NAMES, then drop the sections
        left empty. */
    public final String removeGecko$nebulos_api(@NonNull final String text) {
        final var kept = new ArrayList<String>();
        // Lines before the first header are in section "" and are never removed.
        var inSection = "";
        var skippingCode = false;
        for (final var rawLine : StringsKt.lines(text)) {
            final var trimmed = StringsKt.trim(rawLine).toString();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                inSection = trimmed.substring(1, trimmed.length() - 1);
                // Any new header ends a skipped code body.
                skippingCode = false;
            }
            if (inSection.equalsIgnoreCase("Gecko")) {
                // Each "$" line starts a new code, and skipping stays on only when that name is
                // ours. So our body lines are dropped up to the next "$" or header, while foreign
                // codes after ours survive.
                if (trimmed.startsWith("$")) skippingCode = GECKO_NAMES.contains(StringsKt.trim(trimmed.substring(1)).toString());
                if (skippingCode) continue;
            }
            if (inSection.equalsIgnoreCase("Gecko_Enabled")) if (trimmed.startsWith("$")) {
                final var names = new ArrayList<String>();
                // [Gecko_Enabled] holds bare names, as addGecko writes them, so those are what is
                // compared.
                for (var n : GECKO_NAMES) names.add(bareName(n));

                if (names.contains(StringsKt.trim(trimmed.substring(1)).toString())) continue;
            }
            kept.add(rawLine);
        }
        // Also drops [Gecko] and [Gecko_Enabled] when they held only our entries, as well as any
        // other section in the file that was already empty.
        return dropEmptySections(CollectionsKt.joinToString(kept, "\n", "", "", -1, "...", null));
    }

    /**
     * Drops every [section] header, together with the lines under it, when nothing but
     * blank lines (or nothing at all) follows it up to the next header. A section still
     * holding any non-blank line is kept whole.
     */
    private String dropEmptySections(@NonNull final String text) {
        final var lines = StringsKt.lines(text);
        final var out = new ArrayList<String>();
        var i = 0;
        while (i < lines.size()) {
            final var trimmed = StringsKt.trim(lines.get(i)).toString();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                var end = i + 1;
                // The body runs to the next line that trims to "[...]" or to the end of the file.
                while (end < lines.size() && (!StringsKt.trim(lines.get(end)).toString().startsWith("[") || !StringsKt.trim(lines.get(end)).toString().endsWith("]")))
                    ++end;

                // body = [i+1, end): the span until the next header or EOF
                final var body = lines.subList(i + 1, end);
                // Example: "[A]\n\n[B]\nx=1" becomes "[B]\nx=1". Lines before the first header are
                // always kept, since only headers trigger this check.
                if (body.isEmpty() || body.stream().allMatch(StringsKt::isBlank)) {
                    i = end; // drop this empty header + its blanks
                    continue;
                }
            }
            out.add(lines.get(i));
            ++i;
        }
        return CollectionsKt.joinToString(out, "\n", "", "", -1, "...", null);
    }

    /** Delete every [key] = ... line in [section], then drop the sections left empty. */
    public final String removeKey$nebulos_api(@NonNull final String text, @NonNull final String section,
                                              @NonNull final String key) {
        var inSection = false;
        final var kept = new ArrayList<String>();
        for (final var rawLine : StringsKt.lines(text)) {
            final var trimmed = StringsKt.trim(rawLine).toString();
            // The section name is compared ignoring case, and lines before any header never match.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) inSection = trimmed.substring(1, trimmed.length() - 1).equalsIgnoreCase(section);
            // The key is compared case-sensitively after trimming. The contains("=") check is
            // needed because substringBefore returns the whole line when there is no '=', so a
            // bare "Widescreen" line would otherwise be removed too.
            if (inSection && StringsKt.equals(StringsKt.trim(StringsKt.substringBefore(trimmed, '=', trimmed)).toString(), key, false) && trimmed.contains("=")) continue;
            kept.add(rawLine);
        }
        // Removing the key can empty its section, which is then dropped along with any other empty
        // section.
        return dropEmptySections(CollectionsKt.joinToString(kept, "\n", "", "", -1, "...", null));
    }

    /**
     * Insert [key] = [value] right after the [section] header, creating the section at
     * the end when missing, so untouched lines and other sections survive.
     */
    public final String setKey$nebulos_api(@NonNull final String text, @NonNull final String section,
                                           @NonNull final String key, @NonNull final String value) {
        final var lines = new ArrayList<String>(StringsKt.lines(text));
        var target = -1;
        // The header must match "[section]" exactly, case included, after trimming.
        for (var i = 0; i < lines.size(); ++i) if (StringsKt.equals(StringsKt.trim(lines.get(i)).toString(), "[" + section + "]", false)) {
            target = i;
            break;
        }
        if (target < 0) {
            while (!lines.isEmpty() && StringsKt.isBlank(CollectionsKt.last(lines))) lines.remove(lines.size() - 1);
            if (!lines.isEmpty()) lines.add("");
            lines.add("[" + section + "]");
            lines.add(key + " = " + value);
        } else {
            // Existing lines for the key are left in place; callers remove them first.
            lines.add(target + 1, key + " = " + value);
        }
        return HashUtil.addSuffix(StringsKt.trimEnd(CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null), '\n'), "\n");
    }

    // Game ID patterns for the other supported titles.
    @NonNull private static final Regex NSMBW = new Regex("^SMN[EPJK]01$");
    @NonNull private static final Regex OTHER_M = new Regex("^R3O[EPJK]01$");
    /**
     * Prime Trilogy has no Gecko code; it gets only the INI keys.
     */
    @NonNull private static final Regex PRIME_TRILOGY = new Regex("^R3M[EPJK]01$");

    /**
     * Screen aspect (long side / short side) at or below which the 4:3 fill defaults ON.
     */
    public static final float SCREEN_THRESHOLD = 1.5f;
}
