/*
 * Describes the port as a single shared CoreDescriptor, with a fixed id, name, version, the GBA
 * system and the gba extension, and builds the intent that opens MzmActivity. register hands
 * INSTANCE to CoreRegistry. launchIntent creates the intent through CommonUtils, then passes the
 * request, EXTRA_ROM_PATH, the title key and GAME_TITLE to putLaunchExtras, and finally adds the
 * new-task flag.
 */
package com.sytanex.nebulos.core.mzm;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;
import com.sytanex.nebulos.api.System;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

/**
 * Core descriptor for the Metroid: Zero Mission native port.
 */
public final class MzmCore implements CoreDescriptor {

    public static final MzmCore INSTANCE = new MzmCore();

    /** Extra carrying the ROM path. */
    public static final String EXTRA_ROM_PATH = "nebulos.mzm.path";

    public static final String GAME_TITLE = "Metroid: Zero Mission";

    private static final String id = "mzm";
    private static final String displayName = "Metroid: Zero Mission native port";
    private static final Set<System> systems = SetsKt.setOf(System.GBA);
    private static final Set<String> extensions = SetsKt.setOf("gba");

    /**
     * The constructor is private, so INSTANCE is the only descriptor. getSystems and getExtensions
     * return the same static set objects on every call.
     */
    private MzmCore() {}

    /** Wire this descriptor into the [CoreRegistry]. */
    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override public String getId() { return id; }
    @Override public String getDisplayName() { return displayName; }
    @Override public String getVersion() {
        return "metroid-zm-recomp b33c9df (nebulos patches)";
    }
    @Override public Set<System> getSystems() { return systems; }
    @Override public Set<String> getExtensions() { return extensions; }

    @Override public Intent launchIntent(Context ctx, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(ctx, request, ctx, MzmActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title",
                                    GAME_TITLE);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, and the ctx passed in may be of that kind.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
