/*
 * Describes the Oracle of Ages and Oracle of Seasons port for GBC and GB ROMs with "gbc" or "gb"
 * extensions. Its single instance gives the launcher an id, names and a version. launchIntent
 * builds the intent that starts OraclesActivity with the ROM path and a game title. isOracleTitle
 * offers a separate pattern check on titles, and register() adds the instance to CoreRegistry.
 */
package com.sytanex.nebulos.core.oracles;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.System;

import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import unnamed.CommonUtils;

/** Core for Oracle of Ages and Oracle of Seasons. */
public final class OraclesCore implements CoreDescriptor {

    public static final OraclesCore INSTANCE = new OraclesCore();

    public static final String EXTRA_ROM_PATH = "nebulos.oracles.path";

    private static final Set<System> SYSTEMS =
            ArraysKt.toSet(new System[]{ System.GBC, System.GB });

    private static final Set<String> EXTENSIONS =
            ArraysKt.toSet(new String[]{ "gbc", "gb" });

    /** Matches the Oracle of Ages / Oracle of Seasons titles. */
    private static final Regex TITLE =
            new Regex("oracle\\W+of\\W+(ages|seasons)", RegexOption.IGNORE_CASE);

    private OraclesCore() {}

    @Override public String getId() { return "oracles"; }

    @Override public String getDisplayName() {
        return "Oracles (Ages and Seasons)";
    }

    @Override public Set<System> getSystems() {
        return SYSTEMS;
    }

    @Override public Set<String> getExtensions() {
        return EXTENSIONS;
    }

    @Override public String getVersion() {
        return "oracles-decomp 1.0.13 (nebulos patches)";
    }

    /** True for the two Oracle titles (Ages / Seasons). */
    public boolean isOracleTitle(String title) {
        return TITLE.containsMatchIn(title);
    }

    @Override
    public Intent launchIntent(Context ctx, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(
                ctx, request, ctx, OraclesActivity.class);
        intent.putExtra(EXTRA_ROM_PATH, request.getRomPath());
        // The title comes from the path, not from TITLE. Any path containing "season" in any case,
        // such as "Oracle_of_SEASONS.gbc", gets Oracle of Seasons; every other path, even an
        // unrelated one, is labelled Oracle of Ages.
        intent.putExtra("nebulos.title", StringsKt.contains(request.getRomPath(), "season", true)
                ? "Oracle of Seasons"
                : "Oracle of Ages");
        // Required by Android so the intent can be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void register() {
        CoreRegistry.INSTANCE.register(this);
    }
}
