/*
 * Describes one core to the registry: a fixed id and display name, the Switch as its only system,
 * xci and nsp as its extensions, and the intent that starts TotkActivity. The single INSTANCE is
 * handed to CoreRegistry through register(). launchIntent turns a LaunchRequest into an intent
 * aimed at TotkActivity, attaches the ROM-path and title extras, and marks it as a new task.
 * isTotkTitle lets callers recognise the game by its name.
 */
package com.sytanex.nebulos.core.totk;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

/**
 * The {@code totk} core: launches TOTKDroid for
 * The Legend of Zelda: Tears of the Kingdom.
 */
public final class TotkCore implements CoreDescriptor {

    public static final TotkCore INSTANCE = new TotkCore();

    private static final String id = "totk";
    private static final String displayName = "TOTKDroid (Tears of the Kingdom)";
    private static final Set<System> systems = SetsKt.setOf(System.SWITCH);
    private static final Set<String> extensions =
            ArraysKt.toSet(new String[]{"xci", "nsp"});

    /** Launch-intent extra carrying the ROM path. */
    public static final String EXTRA_ROM_PATH = "nebulos.totk.path";
    /** Title passed with the launch intent. */
    public static final String GAME_TITLE = "The Legend of Zelda: Tears of the Kingdom";

    /** Title id of the game. */
    public static final String TITLE_ID = "0100F2C0115B6000";

    /**
     * The \s* between words accepts any run of whitespace, including none, so "Tears of  the
     * Kingdom" and "Tearsofthe Kingdom" both fit the pattern.
     */
    private static final Regex TITLE = new Regex("tears\\s*of\\s*the\\s*kingdom", RegexOption.IGNORE_CASE);

    public final boolean isTotkTitle(String identity) {
        return TITLE.containsMatchIn(identity);
    }

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private TotkCore() {}

    @Override public String getId() { return id; }
    @Override public String getDisplayName() { return displayName; }
    @Override public Set<System> getSystems() { return systems; }
    @Override public Set<String> getExtensions() { return extensions; }
    @Override public String getVersion() { return "TOTKDroid (nebulos patches)"; }

    /** Reason why save states are unavailable for this core. */
    public static final String STATE_UNAVAILABLE_REASON =
            "Tears of the Kingdom (recomp) uses the game's own saves.";

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent i = CommonUtils.createLaunchIntent(context, request, context, TotkActivity.class);
        // The receiving activity must read the same keys, EXTRA_ROM_PATH and "nebulos.title", to
        // get the path and GAME_TITLE back.
        CommonUtils.putLaunchExtras(request, i, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires this flag when the intent is started from a Context that is not an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public final void register() { CoreRegistry.INSTANCE.register(this); }
}
