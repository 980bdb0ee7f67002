/*
 * Describes one launchable core as a singleton: fixed id, names, one system and three accepted
 * extensions, plus an Intent that starts SunshineActivity with the image path and title as extras.
 * Callers take INSTANCE, call register() so CoreRegistry can offer it, then ask it for
 * launchIntent.
 */
package com.sytanex.nebulos.core.sunshine;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import unnamed.CommonUtils;

/**
 * The `sunshine` core descriptor — wraps [SunshineActivity].
 *
 * Supports GCM/ISO/CISO images under the GameCube system.
 */
public final class SunshineCore implements CoreDescriptor {
    @NotNull public static final SunshineCore INSTANCE = new SunshineCore();

    /** `Intent` extra carrying the absolute path to the Sunshine image. */
    @NotNull public static final String EXTRA_ROM_PATH = "nebulos.sunshine.path";

    @NotNull public static final String ENGINE_ID = "1";

    /** Game title passed to the activity on launch. */
    @NotNull public static final String GAME_TITLE = "Super Mario Sunshine";

    @NotNull public static final String STATE_UNAVAILABLE_REASON = "Super Mario Sunshine (PC port) uses the game's own saves.";

    /**
     * Built once; getSystems and getExtensions return these same instances on every call, so all
     * callers share them.
     */
    @NotNull private static final Set<System> systems = SetsKt.setOf(System.GAMECUBE);
    @NotNull private static final Set<String> extensions = ArraysKt.toSet(new String[]{"iso", "gcm", "ciso"});

    private SunshineCore() {}

    @NotNull @Override public String getId() { return "sunshine"; }
    @NotNull @Override public String getDisplayName() { return "SMS PC port (Super Mario Sunshine)"; }
    @NotNull @Override public String getVersion() { return "SMS PC port (nebulos patches)"; }
    @NotNull @Override public Set<System> getSystems() { return systems; }
    @NotNull @Override public Set<String> getExtensions() { return extensions; }

    /** True if the disc id is the US release of Super Mario Sunshine. */
    public final boolean isSunshineGameId(@NotNull String gameId) {
        // Upper-casing with Locale.ROOT makes the check ignore case without locale-specific rules,
        // so "gmse01" also returns true, while any longer or different id returns false.
        return gameId.toUpperCase(Locale.ROOT).equals("GMSE01");
    }

    @NotNull @Override
    public Intent launchIntent(@NotNull Context context, @NotNull LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, SunshineActivity.class);
        // The activity must read the same keys: EXTRA_ROM_PATH for the path and "nebulos.title"
        // for the title.
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android needs this flag to start an activity from a context that is not an Activity,
        // such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
