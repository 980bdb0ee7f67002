package com.sytanex.nebulos.core.sm3dw;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;

import java.util.Set;

import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

/**
 * Super Mario 3D World + Bowser's Fury 1.1.0 on the Odyssey runtime; launches {@link Sm3dwActivity}.
 */
public final class Sm3dwCore implements CoreDescriptor {
    /** Intent extra carrying the game file's path. */
    public static final String EXTRA_ROM_PATH = "nebulos.sm3dw.path";
    public static final String GAME_TITLE = "Super Mario 3D World + Bowser's Fury";
    public static final String TITLE_ID = "010028600EBDA000";

    public static final Sm3dwCore INSTANCE = new Sm3dwCore();

    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    private static final Set<String> extensions = SetsKt.setOf("xci");

    private Sm3dwCore() {
    }

    @Override public String getId() { return "sm3dw"; }

    @Override public String getDisplayName() { return "3D World runtime (Super Mario 3D World + Bowser's Fury)"; }

    @Override public String getVersion() { return "3D World v65536 on the Odyssey runtime (nebulos patches)"; }

    @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }

    @Override public Set<String> getExtensions() { return extensions; }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, Sm3dwActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // NEW_TASK lets the intent be started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Adds this core to the registry; CoreBootstrap calls it through reflection. */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
