package com.sytanex.nebulos.core.zelda2;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

public final class Zelda2Core implements CoreDescriptor {
    public static final Zelda2Core INSTANCE = new Zelda2Core();

    /** Intent extra: the user's .nes path. */
    public static final String EXTRA_ROM_PATH = "nebulos.zelda2.path";

    /** Title passed to the launched screen. */
    public static final String GAME_TITLE = "Zelda II: The Adventure of Link";

    private static final String id = "zelda2";
    private static final String displayName = "Zelda II (recomp)";
    private static final Set<System> systems = SetsKt.setOf(System.NES);
    private static final Set<String> extensions = SetsKt.setOf("nes");

    /* Filename pattern for Zelda II: The Adventure of Link. */
    private static final Regex TITLE =
            new Regex("zelda\\W*(ii|2)\\b|zelda\\b.*\\badventure\\W+of\\W+link", RegexOption.IGNORE_CASE);

    private Zelda2Core() {}

    /** Whether the filename says this is Link's second adventure. */
    public boolean isZelda2Title(String filename) {
        // A match anywhere in the name counts, so extra words around the title are fine.
        return TITLE.containsMatchIn(filename);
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
    public Set<System> getSystems() {
        return systems;
    }

    @Override
    public String getVersion() {
        /* The NESRecomp commit built in and the shell's patch set. */
        return "NESRecomp 1eb733f (nebulos patches)";
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, Zelda2Activity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so launching does not depend on the caller's context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        return intent;
    }

    /** Adds this core to the registry. */
    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
