/*
 * Describes the Odyssey recomp core to the core registry as one singleton with a fixed id, display
 * name, the Switch system and the extensions "xci" and "nsp". Calling register() adds that
 * singleton to CoreRegistry. launchIntent then builds the intent that starts SmoActivity with the
 * ROM path and title as extras. Sub-core listing and file sniffing use the CoreDescriptor defaults
 * unchanged.
 */
package com.sytanex.nebulos.core.smo;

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
 * Super Mario Odyssey (recompiled port); launches {@link SmoActivity}.
 */
public final class SmoCore implements CoreDescriptor {

    /** Extra: the ROM path handed to the activity. */
    public static final String EXTRA_ROM_PATH = "nebulos.smo.path";
    public static final String TITLE_ID = "0100000000010000";
    public static final String GAME_TITLE = "Super Mario Odyssey";
    public static final String STATE_UNAVAILABLE_REASON =
            "Super Mario Odyssey (recomp) uses the game's own saves.";

    public static final SmoCore INSTANCE = new SmoCore();

    private static final String id = "smo";
    private static final String displayName = "Odyssey Recomp (Super Mario Odyssey)";
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.SWITCH);
    // xci = cartridge image (normalized to loose files on first run); nsp refused later.
    private static final Set<String> extensions = ArraysKt.toSet(new String[]{"xci", "nsp"});
    /**
     * "\s*" allows zero or more whitespace, so "SuperMarioOdyssey" and "super  mario odyssey" both
     * match, in any case.
     */
    private static final Regex TITLE = new Regex("super\\s*mario\\s*odyssey", RegexOption.IGNORE_CASE);

    private SmoCore() {}

    @Override public String getId() { return id; }

    @Override public String getDisplayName() { return displayName; }

    @Override public String getVersion() { return "SMO recomp (nebulos patches)"; }

    @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }

    @Override public Set<String> getExtensions() { return extensions; }

    /** No sub-cores beyond the default. */
    @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    /**
     * Goes by the title text only, not TITLE_ID; containsMatchIn accepts the words anywhere, e.g.
     * "Super Mario Odyssey (1.0.0)" is true.
     */
    public final boolean isSmoTitle(String title) {
        return TITLE.containsMatchIn(title);
    }

    /** Adds this core to the registry. */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        // The ROM path goes under EXTRA_ROM_PATH, while the title goes under the literal key
        // "nebulos.title" with GAME_TITLE as its value.
        Intent intent = CommonUtils.createLaunchIntent(context, request,
                context, SmoActivity.class);
        // put the ROM path and the title on the intent for the activity
        CommonUtils.putLaunchExtras(request, intent,
                EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // Android requires this flag when startActivity is called from a Context that is not an
        // Activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String path, byte[] header) {
        return CoreDescriptor.super.sniff(path, header);
    }
}
