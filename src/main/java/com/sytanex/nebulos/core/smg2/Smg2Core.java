/*
 * Describes one native-port core as a singleton whose static block fixes its id, display name,
 * supported systems, accepted disc-image extensions and the single recognised game ID. Once
 * register() hands the instance to CoreRegistry, the interface getters return those static values
 * unchanged. Sub-cores and file sniffing fall through to the CoreDescriptor defaults. launchIntent
 * builds an Intent for Smg2Activity that carries the ROM path and title as extras.
 */
package com.sytanex.nebulos.core.smg2;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

public final class Smg2Core implements CoreDescriptor {
    public static final String ENGINE_ID = "1";
    public static final String EXTRA_ROM_PATH = "nebulos.smg2.path";
    public static final String GAME_TITLE = "Super Mario Galaxy 2";
    public static final String STATE_UNAVAILABLE_REASON = "Super Mario Galaxy 2 (native port) uses the game's own save file.";
    /**
     * Only instance; the private constructor stops any other from being made.
     */
    public static final Smg2Core INSTANCE = new Smg2Core();
    private static final String id;
    private static final String displayName;
    private static final Set<com.sytanex.nebulos.api.System> systems;
    private static final Set<String> extensions;
    private static final Set<String> GAME_IDS;

    static {
        id = "smg2";
        displayName = "Astral Italian (Super Mario Galaxy 2)";
        systems = ArraysKt.toSet(new com.sytanex.nebulos.api.System[]{com.sytanex.nebulos.api.System.WII,
                com.sytanex.nebulos.api.System.GAMECUBE});
        // Extensions are lowercase and have no leading dot; getExtensions returns this same set.
        extensions = ArraysKt.toSet(new String[]{"iso", "gcm", "ciso", "rvz", "wia", "gcz", "wbfs"});
        // Kept in upper case so isSmg2GameId can match an upper-cased input.
        GAME_IDS = SetsKt.setOf("SB4E01");
    }

    private Smg2Core() {
    }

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
        // Declares no sub-cores of its own and defers to the interface default.
        return CoreDescriptor.super.getSubCores();
    }

    @Override
    public Set<com.sytanex.nebulos.api.System> getSystems() {
        return systems;
    }

    @Override
    public String getVersion() {
        return "Astral Italian 5.4.2 (Super Mario Galaxy 2, nebulos patches)";
    }

    public final boolean isSmg2GameId(String id) {
        // Upper-cases with Locale.ROOT so the match does not depend on the device locale, e.g.
        // "sb4e01" matches "SB4E01"; a null id throws NullPointerException.
        return Smg2Core.GAME_IDS.contains(id.toUpperCase(Locale.ROOT));
    }

    @Override
    public Intent launchIntent(Context ctx, LaunchRequest request) {
        Intent intent = CommonUtils.createIntent(ctx, request, ctx, Smg2Activity.class);
        // The path goes under the same key as EXTRA_ROM_PATH, and the title under nebulos.title
        // with the same text as GAME_TITLE.
        CommonUtils.putLaunchExtras(request, intent, "nebulos.smg2.path", "nebulos.title", "Super Mario Galaxy 2");
        // NEW_TASK lets the launch work when ctx is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String path, byte[] header) {
        // Detection is left to the interface default; GAME_IDS is not consulted here.
        return CoreDescriptor.super.sniff(path, header);
    }
}
