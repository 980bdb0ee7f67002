/*
 * Describes the zelda3 engine to the core registry through the single INSTANCE: a fixed id,
 * display name, version string, the SNES system and the sfc and smc extensions. Calling register()
 * adds that instance to CoreRegistry. launchIntent builds an intent for Zelda3Activity and passes
 * CommonUtils.putLaunchExtras the EXTRA_ROM_PATH key and the fixed GAME_TITLE under
 * "nebulos.title". isLinkToThePastTitle checks a title against the TITLE pattern, and sub-cores
 * and sniffing fall through to the interface defaults.
 */
package com.sytanex.nebulos.core.zelda3;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import unnamed.CommonUtils;

/**
 * The Zelda 3 module's own descriptor: id, display name, extensions, SNES
 * system, and the single game this engine runs, recognised by its title.
 */
public final class Zelda3Core implements CoreDescriptor {

    public static final String ENGINE_ID = "1";

    /** The only game this engine plays. */
    public static final String GAME_TITLE = "A Link to the Past";

    public static final String EXTRA_ROM_PATH = "nebulos.zelda3.path";

    public static final Zelda3Core INSTANCE = new Zelda3Core();

    private static final String id = "zelda3";
    private static final String displayName = "zelda3 (A Link to the Past)";
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.SNES);
    private static final Set<String> extensions = ArraysKt.toSet(new String[] { "sfc", "smc" });

    private Zelda3Core() {}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public String getVersion() {
        return "zelda3 45a149d (nebulos patches)";
    }

    /**
     * Whether {@code title} is this engine's game, allowing any separators
     * between its words.
     */
    public final boolean isLinkToThePastTitle(String title) {
        // A null title throws NullPointerException here, before the regex runs.
        title.getClass();
        // The phrase may appear anywhere in the title, so "Zelda: A LINK TO THE PAST (USA)"
        // matches through IGNORE_CASE and the spaces.
        return TITLE.containsMatchIn(title);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        // The context is passed twice, in two argument positions of the helper.
        Intent intent = CommonUtils.createLaunchIntent(
                context, request, context, Zelda3Activity.class);
        CommonUtils.putLaunchExtras(
                request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires this flag when the context starting the activity is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String name, byte[] head) {
        return CoreDescriptor.super.sniff(name, head);
    }


    /**
     * Each gap needs at least one non-word character, so "LinkToThePast" fails; underscore counts
     * as a word character, so "link_to_the_past" fails too.
     */
    private static final Regex TITLE = new Regex("link\\W+to\\W+the\\W+past", RegexOption.IGNORE_CASE);
}
