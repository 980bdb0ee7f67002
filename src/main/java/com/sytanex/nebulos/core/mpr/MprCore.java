/*
 * Describes one core as a singleton: a fixed id, display name, one system and the one accepted
 * extension "xci", plus a case-insensitive title matcher and an intent that starts MprActivity in
 * a new task. register adds INSTANCE to CoreRegistry, while the sub-core list and header sniffing
 * fall back to the interface defaults.
 */
package com.sytanex.nebulos.core.mpr;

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
 * PrimeRecomp ({@code mpr}): the native port of Metroid Prime Remastered, run from an
 * XCI cartridge image.
 */
public final class MprCore implements CoreDescriptor {
    public static final String EXTRA_ROM_PATH = "nebulos.mpr.path";
    public static final String GAME_TITLE = "Metroid Prime Remastered";
    public static final String STATE_UNAVAILABLE_REASON = "Metroid Prime Remastered (native port) uses the game's own saves.";
    public static final String TITLE_ID = "010012101468C000";
    /**
     * Built before the static block below assigns id, displayName, systems, extensions and TITLE.
     * That order works only because the constructor reads none of them and the getters run later.
     */
    public static final MprCore INSTANCE = new MprCore();
    private static final String id;
    private static final String displayName;
    private static final Set<com.sytanex.nebulos.api.System> systems;
    private static final Set<String> extensions;
    private static final Regex TITLE;

    static {
        id = "mpr";
        displayName = "PrimeRecomp (Metroid Prime Remastered)";
        systems = SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
        extensions = SetsKt.setOf("xci");
        // Matches "Metroid Prime Remastered" or a bare "Metroid Prime" title (optionally followed by a tag).
        TITLE = new Regex("metroid\\W*prime(\\W*remaster|\\s*([(\\[].*)?$)", RegexOption.IGNORE_CASE);
    }

    private MprCore() {}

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
        return "PrimeRecomp 0.1.4 d86293a (nebulos patches)";
    }

    /** True when the title names Metroid Prime Remastered. */
    public final boolean isPrimeRemasteredTitle(String title) {
        // Searches anywhere in the string, so text before the match is allowed, but the bare
        // branch must end the input. A title ending in "Prime (EU)" matches through a bracketed
        // tag, while one ending in "Prime 2" fails, because after the space there is neither
        // "remaster", a bracket nor the end.
        return TITLE.containsMatchIn(title);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, MprActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Needed when context is not an Activity, such as the application context; otherwise
        // starting the intent is rejected.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Registers this core into the global {@link CoreRegistry}. */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String path, byte[] header) {
        return CoreDescriptor.super.sniff(path, header);
    }
}
