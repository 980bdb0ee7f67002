/*
 * Describes the native-port core for one cartridge-image game. A single shared instance reports
 * its registry id, names, version, the xci extension and its one system. It also builds the Intent
 * that starts Mp4Activity with the ROM path and title as extras. A case-insensitive pattern check
 * tells whether a free-form game name refers to this title, while sub-cores and sniffing use the
 * CoreDescriptor defaults.
 */
package com.sytanex.nebulos.core.mp4;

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

public final class Mp4Core implements CoreDescriptor {
    private Mp4Core() {}

    /**
     * Only instance, since the constructor is private; register() passes this object to
     * CoreRegistry.
     */
    public static final Mp4Core INSTANCE = new Mp4Core();

    /**
     * Key under which launchIntent passes the ROM path to Mp4Activity.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.mp4.path";
    public static final String GAME_TITLE = "Metroid Prime 4: Beyond";

    /**
     * The same digits appear as a folder name in Mp4XciDump.romfsHome, so a change here must be
     * mirrored there.
     */
    public static final String TITLE_ID = "010019A01E2F2000";

    public static final String STATE_UNAVAILABLE_REASON =
            "Metroid Prime 4 (native port) uses the game's own saves.";

    /**
     * Built once; getSystems and getExtensions hand out these same set objects on every call.
     */
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    private static final Set<String> extensions = SetsKt.setOf("xci");

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public String getId() {
        return "mp4";
    }

    @Override
    public String getDisplayName() {
        return "Prime 4 runtime (Metroid Prime 4: Beyond)";
    }

    @Override
    public String getVersion() {
        return "Prime 4 1.1.0 on the Odyssey runtime (nebulos patches)";
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        // The helper builds the Intent aimed at Mp4Activity, and the extras call gets
        // EXTRA_ROM_PATH, the "nebulos.title" key and GAME_TITLE.
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, Mp4Activity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Needed because Android refuses to start an activity from a non-activity Context without
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String name, byte[] bytes) {
        return CoreDescriptor.super.sniff(name, bytes);
    }

    /**
     * \W* allows any run of non-word characters, including none, between the words, and
     * IGNORE_CASE ignores capitals. An underscore counts as a word character, so words joined by
     * underscores do not match.
     */
    private static final Regex TITLE = new Regex("metroid\\W*prime\\W*4", RegexOption.IGNORE_CASE);

    /**
     * containsMatchIn looks for the pattern anywhere in gameName, so text before or after it still
     * matches, as does a 4 followed by further digits.
     */
    public final boolean isMetroidPrime4Title(String gameName) {
        return TITLE.containsMatchIn(gameName);
    }
}
