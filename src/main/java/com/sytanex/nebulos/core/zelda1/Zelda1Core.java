/*
 * Describes the Legend of Zelda NES core to the frontend and builds the intent that launches it.
 * The descriptor gives the core's id, display name, NES as its system, the nes extension and a
 * version string. register adds the singleton to CoreRegistry, and isZeldaTitle matches game
 * titles against the TITLE pattern. Sub-cores and header sniffing keep the interface defaults.
 */
package com.sytanex.nebulos.core.zelda1;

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

public final class Zelda1Core implements CoreDescriptor {
    public static final String ENGINE_ID = "1";
    public static final String EXTRA_ROM_PATH = "nebulos.zelda1.path";
    public static final String GAME_TITLE = "The Legend of Zelda";
    public static final Zelda1Core INSTANCE = new Zelda1Core();
    public static final String id = "zelda1";
    private static final String displayName = "LegendOfZeldaNESRecomp (The Legend of Zelda)";
    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.NES);
    private static final Set<String> extensions = SetsKt.setOf("nes");
    /**
     * Case-insensitive and anchored at both ends: an optional leading "the", then "legend of
     * zelda", an optional ", the" and an optional tail starting with ( or [. "Legend of Zelda, The
     * (USA) [!]" matches, while "The Legend of Zelda II" fails because "II" does not start with a
     * bracket.
     */
    private static final Regex TITLE = new Regex("^\\s*(the\\s+)?legend\\s+of\\s+zelda(,\\s*the)?\\s*([(\\[].*)?$", RegexOption.IGNORE_CASE);

    private Zelda1Core() {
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
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public List<SubCore> getSubCores() {
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public String getVersion() {
        return "LegendOfZeldaNESRecomp e74111f (nebulos patches)";
    }

    public final boolean isZeldaTitle(String displayTitle) {
        return TITLE.containsMatchIn(displayTitle);
    }

    @Override
    public Intent launchIntent(final Context context, final LaunchRequest launch) {
        Intent intent = CommonUtils.newLaunchIntent(context, launch, context, Zelda1Activity.class);
        CommonUtils.putLaunchExtras(launch, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // NEW_TASK lets the intent be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String source, byte[] header) {
        return CoreDescriptor.super.sniff(source, header);
    }
}
