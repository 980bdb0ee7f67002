/*
 * Describes one launchable core to the app's core registry: a fixed id, display name, version
 * string, one system and the single extension "xci". Sub-core listing and file sniffing are left
 * to the interface defaults. register() adds the shared INSTANCE to CoreRegistry. launchIntent
 * builds an Intent for WonderActivity that carries the ROM path under EXTRA_ROM_PATH and the game
 * title under "nebulos.title". isWonderTitle lets callers test a free-form title against a
 * case-insensitive pattern.
 */
package com.sytanex.nebulos.core.wonder;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

/**
 * The native Super Mario Bros. Wonder core for nebulos.
 */
public final class WonderCore implements CoreDescriptor {
    private WonderCore() {
    }

    /** Intent extra carrying the ROM path. */
    public static final String EXTRA_ROM_PATH = "nebulos.wonder.path";
    public static final String GAME_TITLE = "Super Mario Bros. Wonder";

    public static final String TITLE_ID = "010015100B514000";

    public static final WonderCore INSTANCE = new WonderCore();

    private static final String id = "wonder";
    private static final String displayName = "Wonder runtime (Super Mario Bros. Wonder)";
    private static final Set<com.sytanex.nebulos.api.System> systems;
    private static final Set<String> extensions = SetsKt.setOf("xci");
    /**
     * Any number of non-word characters, including none, may sit between the three words, so both
     * spaced and punctuated spellings match; containsMatchIn also accepts the words anywhere
     * inside a longer title.
     */
    private static final Regex TITLE = new Regex("mario\\W*bros\\W*wonder", RegexOption.IGNORE_CASE);

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public String getVersion() {
        return "Wonder 1.0.0 on the Odyssey runtime (nebulos patches)";
    }

    public final boolean isWonderTitle(String title) {
        return TITLE.containsMatchIn(title);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, WonderActivity.class);
        unnamed.CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires this flag when an activity is started from a context that is not itself
        // an activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String fileName, byte[] header) {
        return CoreDescriptor.super.sniff(fileName, header);
    }

    public static final String STATE_UNAVAILABLE_REASON = GAME_TITLE + " (native port) uses the game's own saves.";

    static {
        // This runs after INSTANCE is built, but class initialisation completes before any caller
        // can reach getSystems, so callers see the set.
        systems = SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    }
}
