package com.sytanex.nebulos.core.galaxy;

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

/**
 * Super Mario Galaxy (Wii) core, run by Nebula. {@link #register()} enlists this
 * core on the [CoreRegistry]; launches go to [GalaxyActivity].
 */
public final class GalaxyCore implements CoreDescriptor {

    /** Stable engine id. */
    public static final String ENGINE_ID = "1";

    /** Intent extra carrying the game id. */
    public static final String EXTRA_GAME_ID = "nebulos.galaxy.gameId";

    /** Intent extra carrying the game disc's path. */
    public static final String EXTRA_ROM_PATH = "nebulos.galaxy.path";

    /** Display title passed to the launched activity. */
    public static final String GAME_TITLE = "Super Mario Galaxy";

    /**
     * Message for save-state requests. This core relies on the game's in-game saves instead.
     */
    public static final String STATE_UNAVAILABLE_REASON =
            "Super Mario Galaxy (Nebula) uses the game's own saves.";

    /**
     * Single shared descriptor. The private constructor stops any other instance from being made.
     */
    public static final GalaxyCore INSTANCE = new GalaxyCore();

    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.WII);

    private static final Set<String> extensions =
            ArraysKt.toSet(new String[]{"iso", "rvz", "wia", "wbfs", "ciso", "gcz"});

    /** Disc ids of the supported game releases. */
    private static final Set<String> GAME_IDS =
            ArraysKt.toSet(new String[]{"RMGE01", "RMGP01", "RMGJ01"});

    private GalaxyCore() {
    }

    /** Stable identifier for this core. */
    @Override
    public String getId() {
        return "galaxy";
    }

    /** Human-readable name shown in pickers/settings. */
    @Override
    public String getDisplayName() {
        return "Nebula (Super Mario Galaxy)";
    }

    /** Plugin/library version reported by the core UI. */
    @Override
    public String getVersion() {
        return "Nebula 2.0.0 (nebulos patches)";
    }

    /** The systems this core can launch. */
    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    /** File extensions the core claims. */
    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    /** Whether the given disc id (case-insensitive) is a supported release. */
    public final boolean isGalaxyGameId(String id) {
        return GAME_IDS.contains(id.toUpperCase(Locale.ROOT));
    }

    @Override
    public Intent launchIntent(Context from, LaunchRequest request) {
        // The activity is started from `from` with the request's data. The disc path goes under
        // EXTRA_ROM_PATH and the title under "nebulos.title".
        Intent intent = CommonUtils.createLaunchIntent(from, request, from, GalaxyActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context,
        // so launches work from any caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Register this core with [CoreRegistry]. */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
