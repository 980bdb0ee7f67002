/*
 * Describes the Skyward Sword HD runtime for the core registry: the Switch system, .xci files, and
 * an intent that starts SshdActivity in a new task, carrying the ROM path and the fixed game title
 * as extras. The registry only knows about this core after register() is called.
 * isSkywardSwordHdTitle checks a serial string against a loose title pattern.
 */
package com.sytanex.nebulos.core.sshd;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import unnamed.CommonUtils;

/**
 * Descriptor for the Skyward Sword HD runtime on the Odyssey runtime. Game title ID:
 * 01002DA013484000.
 */
public final class SshdCore implements CoreDescriptor {
    public static final SshdCore INSTANCE = new SshdCore();

    public static final String TITLE_ID = "01002DA013484000";

    /** Intent extra: the path of the game to launch. */
    public static final String EXTRA_ROM_PATH = "nebulos.sshd.path";

    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    private static final Set<String> extensions = SetsKt.setOf("xci");

    /**
     * The match ignores case, and \W* allows any run of non-word characters between the two words.
     * "Skyward Sword", "SKYWARD-SWORD" and "skywardsword" all match, but "Skyward_Sword" does not,
     * because an underscore counts as a word character.
     */
    private static final Regex TITLE = new Regex("skyward\\W*sword", RegexOption.IGNORE_CASE);

    @Override public String getId() { return "sshd"; }
    @Override public String getDisplayName() { return "Skyward Sword HD runtime (The Legend of Zelda: Skyward Sword HD)"; }
    @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }
    @Override public Set<String> getExtensions() { return extensions; }
    @Override public String getVersion() { return "Skyward Sword HD 1.0.1 on the Odyssey runtime (nebulos patches)"; }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, SshdActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", SshdCore.GAME_TITLE);
        // Android requires NEW_TASK to start an activity from a context that is not an Activity,
        // such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * A match anywhere in the string is enough, so "The Legend of Zelda: Skyward Sword HD" returns
     * true.
     */
    public final boolean isSkywardSwordHdTitle(String serial) { return TITLE.containsMatchIn(serial); }

    public static final String GAME_TITLE = "The Legend of Zelda: Skyward Sword HD";

    public static final String STATE_UNAVAILABLE_REASON =
            "Skyward Sword HD (native port) uses the game's own saves.";

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
