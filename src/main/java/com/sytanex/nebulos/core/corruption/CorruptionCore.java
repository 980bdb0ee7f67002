/*
 * Describes one launchable core as a singleton that reports its id, display name, version, the Wii
 * system and the "iso" and "rvz" extensions, and builds the Intent that starts CorruptionActivity.
 * The registry only learns of this core once register() has handed the singleton to CoreRegistry.
 */
package com.sytanex.nebulos.core.corruption;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

public final class CorruptionCore implements CoreDescriptor {

    public static final CorruptionCore INSTANCE = new CorruptionCore();

    public static final String GAME_TITLE = "Metroid Prime 3: Corruption";

    public static final String ENGINE_ID = "1";

    /**
     * This key goes with "nebulos.title" and GAME_TITLE into CommonUtils.putLaunchExtras, so
     * CorruptionActivity must read the path back under this same name.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.corruption.path";

    public static final String STATE_UNAVAILABLE_REASON =
            "Metroid Prime 3: Corruption (recompiled) uses the game's own saves.";

    private static final String id = "corruption";
    private static final String displayName = "Prime 3 recomp (Corruption)";
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.WII);
    private static final Set<String> extensions = ArraysKt.toSet(new String[]{"iso", "rvz"});

    private CorruptionCore() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        return "metroprime3staticrecomp 0.1.8 2a57280 (nebulos patches)";
    }

    /**
     * Upper-casing with Locale.ROOT keeps locale-specific case rules out of the match, so "rm3e01"
     * and "RM3E01" both match. A null gameId throws NullPointerException.
     */
    public boolean isCorruptionGameId(String gameId) {
        return gameId.toUpperCase(Locale.ROOT).equals("RM3E01");
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, CorruptionActivity.class);
        CommonUtils.putLaunchExtras(request, intent,
                EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a Context that is not
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }

}
