/*
 * Describes the native NSMBU port to the launcher. A single shared instance reports its id, names,
 * version, the Switch system and the "xci" extension, and builds the intent that opens
 * NsmbuActivity for a chosen ROM. register() hands that instance to CoreRegistry.
 */
package com.sytanex.nebulos.core.nsmbu;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Set;

import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

public final class NsmbuCore implements CoreDescriptor {

    public static final NsmbuCore INSTANCE = new NsmbuCore();

    /**
     * Intent extra key under which launchIntent stores the ROM path for NsmbuActivity to read.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.nsmbu.path";

    public static final String TITLE_ID = "0100EA80032EA000";

    public static final String GAME_TITLE = "New Super Mario Bros. U Deluxe";

    /** Why save states are unavailable for this core. */
    public static final String STATE_UNAVAILABLE_REASON =
            "New Super Mario Bros. U Deluxe (native port) uses the game's own saves.";

    private static final Set<System> SYSTEMS = SetsKt.setOf(System.SWITCH);

    private static final Set<String> EXTENSIONS = SetsKt.setOf("xci");

    private NsmbuCore() {}

    @Override public String getId() { return "nsmbu"; }

    @Override public String getDisplayName() {
        return "NSMBU Deluxe native port";
    }

    @Override public Set<System> getSystems() { return SYSTEMS; }

    @Override public Set<String> getExtensions() { return EXTENSIONS; }

    @Override public String getVersion() {
        return "NSMBU Deluxe 32-bit port (nebulos)";
    }

    @Override
    public Intent launchIntent(Context ctx, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(
                ctx, request, ctx, NsmbuActivity.class);
        // Adds the ROM path under EXTRA_ROM_PATH and puts the fixed game title under
        // "nebulos.title", whatever file was picked.
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH,
                "nebulos.title", GAME_TITLE);
        // Required by Android so the activity can be started when ctx is not itself an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
