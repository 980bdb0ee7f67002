/*
 * Describes the Super Mario 64 core as a single shared descriptor for N64 images with z64, n64 or
 * v64 extensions. Callers obtain it through INSTANCE, and register() adds it to CoreRegistry.
 * launchIntent builds an Intent that opens Sm64Activity, carrying the request under EXTRA_ROM_PATH
 * and a title extra. isSuperMario64Title picks out the game by display name. Sub-cores and
 * sniffing fall through to the CoreDescriptor defaults.
 */
package com.sytanex.nebulos.core.sm64;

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
 * Core descriptor for Super Mario 64 via Ghostship.
 */
public final class Sm64Core implements CoreDescriptor {

    /**
     * The constructor is private, so this instance is the only one and is what register() adds to
     * the registry.
     */
    public static final Sm64Core INSTANCE = new Sm64Core();

    private static final String id = "sm64";
    private static final String displayName = "Ghostship (Super Mario 64)";
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.N64);
    private static final Set<String> extensions = ArraysKt.toSet(new String[]{"z64", "n64", "v64"});

    public static final String ENGINE_ID = "1";

    public static final String GAME_TITLE = "Super Mario 64";

    /** Matches only Super Mario 64; the DS remake is a separate title. */
    private static final Regex TITLE =
            new Regex("super\\s*mario\\s*64(?!\\s*ds)", RegexOption.IGNORE_CASE);

    private Sm64Core() {
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public final Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public final List<SubCore> getSubCores() {
        // Defers to the interface default; nothing here adds sub-cores.
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public final String getVersion() {
        return "Ghostship 3.0.0 (nebulos patches)";
    }

    @Override
    public final Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, Sm64Activity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", "Super Mario 64");
        // Lets the intent be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Super Mario 64 keeps its own save data; Ghostship has no save states. */
    public static final String STATE_UNAVAILABLE_REASON = "Super Mario 64 (Ghostship) uses the game's own save files.";

    /**
     * Searches anywhere in the name, case-insensitively, with optional whitespace: "SuperMario64
     * (USA)" matches, while "Super Mario 64 DS" fails because the lookahead rejects "DS" after
     * "64".
     */
    public final boolean isSuperMario64Title(String displayName) {
        return TITLE.containsMatchIn(displayName);
    }

    public static final String EXTRA_ROM_PATH = "nebulos.sm64.path";

    /**
     * The registry only learns of this core once this is called.
     */
    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public final com.sytanex.nebulos.api.System sniff(String name, byte[] bytes) {
        // Defers to the interface default, so these extensions get no content check of their own.
        return CoreDescriptor.super.sniff(name, bytes);
    }
}
