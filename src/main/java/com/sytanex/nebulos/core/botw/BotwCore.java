/*
 * Declares a single Switch core that becomes visible to the rest of the app once register adds it
 * to CoreRegistry. Its getters return fixed values: the id, display name, version, the SWITCH
 * system and the xci and nsp extensions. launchIntent builds an intent for BotwActivity through
 * CommonUtils and stores the request's ROM path and a fixed game title as extras. Because other
 * Switch engines share the same system, isBotwTitle limits this core to matching titles. Sub-cores
 * and content sniffing use the interface defaults.
 */
package com.sytanex.nebulos.core.botw;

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
 * Breath of the Wild, through the BOTW recomp core, launched in
 * BotwActivity.
 */
public final class BotwCore implements CoreDescriptor {
    public static final BotwCore INSTANCE = new BotwCore();
    private BotwCore() { }

    /**
     * Intent extra key handed to CommonUtils.putLaunchExtras for this core's launches.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.botw.path";

    private static final String id = "botw";

    private static final String displayName = "BOTW Recomp (Breath of the Wild)";

    private static final Set<com.sytanex.nebulos.api.System> systems =
        SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);

    /**
     * Extensions are stored bare, with no leading dot.
     */
    private static final Set<String> extensions = ArraysKt.toSet(new String[]{"xci", "nsp"});

    /**
     * System.SWITCH is shared by every Switch engine: this core answers
     * only for Botw titles.
     */
    private static final Regex TITLE = new Regex(
        "breath\\s*of\\s*the\\s*wild", RegexOption.IGNORE_CASE
    );

    /**
     * The match can sit anywhere in the string and ignores case, and the spaces are optional. For
     * example, "The Legend of Zelda: Breath of the Wild" matches, "BreathOfTheWild.nsp" also
     * matches, and "Breath of Fire" does not.
     */
    public final boolean isBotwTitle(String title) {
        return TITLE.containsMatchIn(title);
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
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        return "VelroLor 0.3.4-beta (nebulos patches)";
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    public static final String TITLE_ID = "01007EF00011E000";

    /**
     * Relies on the interface default, so this core declares no sub-cores of its own.
     */
    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    public static final String GAME_TITLE = "The Legend of Zelda: Breath of the Wild";

    /**
     * Public message for callers that need to explain why save states are not offered for this
     * core.
     */
    public static final String STATE_UNAVAILABLE_REASON =
        "Breath of the Wild (recomp) uses the game's own saves.";

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(
            context, request, context, BotwActivity.class
        );
        // The title extra is always GAME_TITLE, whatever title the request carried.
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String ext, byte[] head) {
        // Relies on the interface default, so file headers get no check specific to this core.
        return CoreDescriptor.super.sniff(ext, head);
    }
}
