/*
 * Describes one core as a singleton CoreDescriptor: a fixed id, display name and version, the
 * Switch system and the single extension "xci", plus a title check by regular expression.
 * launchIntent builds the intent for EowActivity through CommonUtils, adds the ROM path and title
 * extras under the keys declared here, and marks it as a new task. register hands the singleton to
 * CoreRegistry, and sub-cores and sniffing fall back to the interface defaults.
 */
package com.sytanex.nebulos.core.eow;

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
 * The Echoes of Wisdom (Zelda) core + launch handoff to the [EowActivity] runtime.
 */
public final class EowCore implements CoreDescriptor {
    public static final EowCore INSTANCE = new EowCore();

    public static final String TITLE_ID = "01008CF01BAAC000";
    public static final String EXTRA_ROM_PATH = "nebulos.eow.path";
    public static final String GAME_TITLE = "The Legend of Zelda: Echoes of Wisdom";
    /// The game uses its own saves, so save states report this reason.
    public static final String STATE_UNAVAILABLE_REASON =
            "Echoes of Wisdom (native port) uses the game's own saves.";

    private static final String id = "eow";
    private static final String displayName = "Echoes of Wisdom runtime (The Legend of Zelda: Echoes of Wisdom)";
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    private static final Set<String> extensions = SetsKt.setOf("xci");

    /**
     * \W* allows any run of non-word characters, including none, between the words, so "Echoes-of
     * Wisdom" and "EchoesOfWisdom" both match. "Echoes_of_Wisdom" does not match, since the
     * underscore is a word character.
     */
    private static final Regex TITLE =
            new Regex("echoes\\W*of\\W*wisdom", RegexOption.IGNORE_CASE);
    private EowCore() {}

    @Override public String getId() { return id; }

    @Override public String getDisplayName() { return displayName; }

    @Override public String getVersion() {
        return "Echoes of Wisdom 1.0.0 on the Odyssey runtime (nebulos patches)";
    }
    @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }
    @Override public Set<String> getExtensions() { return extensions; }

    /** True if {@code title} matches the Echoes of Wisdom title pattern. */
    public boolean isEchoesOfWisdomTitle(String title) {
        // containsMatchIn finds the pattern anywhere in the string, so extra text before or after
        // the words does not stop a match.
        return TITLE.containsMatchIn(title);
    }

    @Override public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, EowActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Needed when context is not an Activity; without it startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void register() { CoreRegistry.INSTANCE.register(this); }
    @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    @Override public com.sytanex.nebulos.api.System sniff(String path, byte[] bytes) {
        return CoreDescriptor.super.sniff(path, bytes);
    }
}
