/*
 * Describes one launcher core, with its id, display name, GBA system and "gba" extension. It
 * recognises matching game titles with a case-insensitive pattern and builds the intent that
 * starts TmcActivity with the ROM path and game title as extras. The constructor is private, so
 * INSTANCE is the only object, and register() adds it to CoreRegistry. Sub-cores, sniffing and the
 * option default come from the CoreDescriptor interface.
 */
package com.sytanex.nebulos.core.tmc;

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
 * NebulOS side of the Minish Cap (recomp) core: title detection and the
 * launch intent for [TmcActivity].
 */
public final class TmcCore implements CoreDescriptor {
    /**
     * The only instance; register() passes this object to CoreRegistry.
     */
    public static final TmcCore INSTANCE = new TmcCore();

    public static final String GAME_TITLE = "The Minish Cap";

    /** Launch extra: the ROM path. */
    public static final String EXTRA_ROM_PATH = "nebulos.tmc.path";

    private static final String id = "tmc";
    private static final String displayName = "Minish Cap (recomp)";
    private static final Set<System> systems = SetsKt.setOf(System.GBA);
    private static final Set<String> extensions = SetsKt.setOf("gba");
    // "minish" and "cap" with any non-word characters between them
    private static final Regex TITLE = new Regex("minish\\W*cap", RegexOption.IGNORE_CASE);

    private TmcCore() {
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    /**
     * Matches anywhere in the title and ignores case. "The Minish Cap (EU)", "MINISH-CAP" and
     * "minishcap" all return true, because \W* also allows no character between the two words. A
     * null title throws NullPointerException before matching.
     */
    public final boolean isMinishCapTitle(String gameTitle) {
        java.util.Objects.requireNonNull(gameTitle);
        return TITLE.containsMatchIn(gameTitle);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest req) {
        Intent intent = CommonUtils.launchIntent(context, req, context, TmcActivity.class);
        // Passes the ROM path key, the "nebulos.title" key and GAME_TITLE to the shared helper,
        // which fills the launch extras from the request.
        CommonUtils.putLaunchExtras(req, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // NEW_TASK lets this intent start an activity from a context that is not itself an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getId()                   { return id; }
    @Override
    public String getDisplayName()          { return displayName; }
    @Override
    public Set<System> getSystems()         { return systems; }
    @Override
    public Set<String> getExtensions()      { return extensions; }

    /**
     * Both overrides keep the interface defaults, so this core adds no sub-cores and no sniffing
     * of its own.
     */
    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public System sniff(String name, byte[] bytes) {
        return CoreDescriptor.super.sniff(name, bytes);
    }

    @Override
    public String getVersion()              { return "MinishCapRecomp 47e8dd5 (nebulos patches)"; }
}
