/*
 * Describes the SNES core as a singleton with fixed id, names, system and two extensions, and
 * builds an Intent for SupermetroidActivity with the ROM path and title as extras. It also offers
 * a title test by regular expression. Callers register INSTANCE with CoreRegistry once, then
 * request launch intents from it.
 */
package com.sytanex.nebulos.core.supermetroid;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

/**
 * The `sm` (Super Metroid) core descriptor — wraps
 * [SupermetroidActivity]. SNES, .sfc / .smc.
 */
public final class SupermetroidCore implements CoreDescriptor {
    @NotNull public static final SupermetroidCore INSTANCE = new SupermetroidCore();

    /** `Intent` extra carrying the absolute ROM path (.smc / .sfc). */
    @NotNull public static final String EXTRA_ROM_PATH = "nebulos.supermetroid.path";

    @NotNull public static final String ENGINE_ID = "1";

    /** Game title passed to the activity on launch. */
    @NotNull public static final String GAME_TITLE = "Super Metroid";

    /** Matches "super" and "metroid" separated by any non-word characters. */
    private static final Regex TITLE = new Regex("super\\W*metroid", RegexOption.IGNORE_CASE);

    /** True if the title matches [TITLE]. */
    public final boolean isSuperMetroidTitle(@NotNull String title) {
        // containsMatchIn matches anywhere, so text before or after the two words still gives
        // true.
        return TITLE.containsMatchIn(title);
    }

    @NotNull private static final Set<System> systems = SetsKt.setOf(System.SNES);
    /**
     * Returned as the same instance by getExtensions on every call.
     */
    @NotNull private static final Set<String> extensions = ArraysKt.toSet(new String[]{"sfc", "smc"});

    private SupermetroidCore() {}

    @NotNull @Override public String getId() { return "supermetroid"; }
    @NotNull @Override public String getDisplayName() { return "sm (Super Metroid)"; }
    @NotNull @Override public String getVersion() { return "sm c4b8c21 (nebulos patches)"; }
    @NotNull @Override public Set<System> getSystems() { return systems; }
    @NotNull @Override public Set<String> getExtensions() { return extensions; }

    @NotNull @Override
    public Intent launchIntent(@NotNull Context context, @NotNull LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, SupermetroidActivity.class);
        // The activity must read the same keys: EXTRA_ROM_PATH for the path and "nebulos.title"
        // for the title.
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Needed because context may be the application context, and Android starts activities
        // from a non-Activity context only with this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
