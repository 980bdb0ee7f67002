package com.sytanex.nebulos.core.otherm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Set;

import kotlin.collections.ArraysKt;

import unnamed.CommonUtils;

/**
 * Core descriptor for the otherm-recomp native port of Metroid: Other M.
 * Accepts GameCube and Wii disc images.
 */
public final class OthermCore implements CoreDescriptor {

    /**
     * The constructor is private, so this is the only descriptor instance and the getters always
     * return the same sets.
     */
    public static final OthermCore INSTANCE = new OthermCore();

    @NonNull private static final String id = "otherm";
    @NonNull private static final String displayName = "Other M native port";
    @NonNull private static final Set<System> systems =
        ArraysKt.toSet(new System[]{System.WII, System.GAMECUBE});
    /**
     * Extensions are lowercase and have no leading dot.
     */
    @NonNull private static final Set<String> extensions =
        ArraysKt.toSet(new String[]{"rvz", "iso", "wbfs", "ciso", "gcz", "wia"});

    /** Launch extra carrying the disc image path. */
    public static final String EXTRA_ROM_PATH = "nebulos.otherm.path";

    /** The one game the port runs. */
    public static final String GAME_ID = "R3OE01";
    public static final String GAME_TITLE = "Metroid: Other M";

    private OthermCore() {}

    @Override public @NonNull String getId() { return id; }
    @Override public @NonNull String getDisplayName() { return displayName; }
    @Override public @NonNull Set<System> getSystems() { return systems; }
    @Override public @NonNull Set<String> getExtensions() { return extensions; }
    @Override public @NonNull String getVersion() { return "otherm-recomp 7f0bbd2 (nebulos)"; }

    /** Register this core with the process-wide registry. */
    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    /**
     * The target activity is chosen at every launch, so once the build becomes ready, later
     * launches skip setup.
     */
    @Override public @NonNull Intent launchIntent(@NonNull Context context, @NonNull LaunchRequest request) {
        // Until the build is ready, launch goes through the setup screen;
        // afterwards straight to the game.
        Intent intent = new Intent(context,
            OthermBuild.INSTANCE.ready(context)
                ? OthermActivity.class : OthermSetupActivity.class);
        // The image path travels under EXTRA_ROM_PATH and the title under "nebulos.title";
        // whichever activity receives the intent looks them up by these keys.
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // NEW_TASK lets the intent be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
