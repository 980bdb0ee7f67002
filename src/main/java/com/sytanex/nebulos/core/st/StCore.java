/*
 * Describes the Spirit Tracks core to the host. A single instance reports a fixed id, display
 * name, the NDS system and the nds extension. It uses the interface defaults for its sub-core list
 * and for sniffing. launchIntent builds an intent for StActivity with the ROM path and title
 * extras. register hands the instance to the shared core registry.
 */
package com.sytanex.nebulos.core.st;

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
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

/**
 * Player-facing identity of the core.
 */
public final class StCore implements CoreDescriptor {

    /** Intent extra carrying the ROM's filesystem path. */
    public static final String EXTRA_ROM_PATH = "nebulos.st.path";

    /**
     * The only instance, since the constructor is private; register passes this object to the
     * registry.
     */
    public static final StCore INSTANCE = new StCore();

    private static final Set<String> EXTENSIONS = SetsKt.setOf("nds");

    private static final String ID = "st";
    public static final String GAME_TITLE = "Spirit Tracks";
    private static final String DISPLAY_NAME = "ST Recomp (" + GAME_TITLE + ")";
    private static final Set<System> SYSTEMS = SetsKt.setOf(System.NDS);

    /**
     * Case-insensitive, and allows any run of non-word characters, including none, between the
     * words, so "Spirit Tracks", "SPIRIT-TRACKS" and "SpiritTracks" all match.
     */
    private static final Regex TITLE = new Regex("spirit\\W*tracks", RegexOption.IGNORE_CASE);

    private StCore() {}

    @Override public String getId() { return ID; }

    @Override public String getDisplayName() { return DISPLAY_NAME; }

    @Override public String getVersion() { return "spirit-tracks-recomp 6cc87d9 (nebulos patches)"; }

    @Override public Set<System> getSystems() { return SYSTEMS; }

    @Override public Set<String> getExtensions() { return EXTENSIONS; }

    @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    @Override public System sniff(String path, byte[] bytes) { return CoreDescriptor.super.sniff(path, bytes); }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, StActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android needs this flag to start an activity from a context that is not itself an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Searches anywhere in the string, so "Zelda: Spirit Tracks (EU)" also matches.
     */
    public boolean isSpiritTracksTitle(String title) { return TITLE.containsMatchIn(title); }

    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
