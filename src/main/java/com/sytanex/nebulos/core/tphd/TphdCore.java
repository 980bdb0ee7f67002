package com.sytanex.nebulos.core.tphd;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

/**
 * Twilight Princess HD on Wii U as a static recompilation of the whole game.
 * <p>
 * The recompilation replaces emulation entirely and uses the game's own saves, so it
 * has no save states. The game files are extracted from the .wua on first launch.
 */
public final class TphdCore implements CoreDescriptor {

    /**
     * Single shared descriptor; the private constructor keeps this the only instance.
     */
    public static final TphdCore INSTANCE = new TphdCore();

    /** Title id of the game, passed to the extractor and written next to the extracted files. */
    public static final String TITLE_ID = "000500001019e500_v81";

    public static final String ENGINE_ID = "1";

    private static final String id = "tphd";

    private static final String displayName = "Twilight Princess HD recomp";

    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.WIIU);

    private static final Set<String> extensions = SetsKt.setOf("wua");

    /** Launch intent extra: the .wua path. */
    public static final String EXTRA_ROM_PATH = "nebulos.tphd.path";

    /**
     * \W* allows any run of non-word characters between the two words, including none, so
     * "twilight-princess" and "twilightprincess" both match.
     */
    private static final Regex TITLE = new Regex("twilight\\W*princess", RegexOption.IGNORE_CASE);

    public static final String GAME_TITLE = "Twilight Princess HD";

    public static final String STATE_UNAVAILABLE_REASON = "Twilight Princess HD (recompiled) uses the game's own saves.";

    private TphdCore() {}

    @Override public String getId() { return id; }

    @Override public String getDisplayName() { return displayName; }

    @Override public Set<String> getExtensions() { return extensions; }

    @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }

    /**
     * Delegates to the interface default; kept as an explicit override only.
     */
    @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    @Override public String getVersion() { return "twilight-princess-hd-recomp 1f208ec (nebulos patches)"; }

    /**
     * No header sniffing of its own; the interface default decides.
     */
    @Override public com.sytanex.nebulos.api.System sniff(String name, byte[] header) { return CoreDescriptor.super.sniff(name, header); }

    /** Whether a name looks like a Twilight Princess title. */
    public final boolean isTwilightPrincessHdTitle(String name) {
        // This is a contains match, so the words may appear anywhere in the name.
        return TITLE.containsMatchIn(name);
    }

    /** Starts TphdActivity for the requested .wua as a new task. */
    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.newIntent(context, request, context, TphdActivity.class);
        // The ROM path goes under EXTRA_ROM_PATH, and the fixed game title is passed alongside it.
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Lets the intent be started from a non-Activity context too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Adds this descriptor to the shared registry; call it once, since the shown code has no
     * duplicate check.
     */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
