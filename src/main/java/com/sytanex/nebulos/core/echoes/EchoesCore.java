/*
 * Describes one core as a singleton CoreDescriptor: a fixed id, display name and version, the
 * GameCube system and a set of disc image extensions, plus a case-insensitive check against a
 * fixed set of game IDs. launchIntent builds the intent for EchoesActivity through CommonUtils,
 * adds the ROM path and title extras under the keys declared here, and marks it as a new task.
 * register hands the singleton to CoreRegistry, and sub-cores and sniffing fall back to the
 * interface defaults.
 */
package com.sytanex.nebulos.core.echoes;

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

import unnamed.CommonUtils;

/**
 * The Echoes (Metroid Prime 2) core: descriptor and launch intent for {@link EchoesActivity}.
 */
public final class EchoesCore implements CoreDescriptor {

    public static final EchoesCore INSTANCE = new EchoesCore();

    public static final String EXTRA_ROM_PATH = "nebulos.echoes.path";
    public static final String GAME_TITLE = "Metroid Prime 2: Echoes";
    public static final String ENGINE_ID = "1";
    public static final String STATE_UNAVAILABLE_REASON =
            "Metroid Prime 2: Echoes (native port) uses the game's own memory card saves.";

    private static final String id = "echoes";
    private static final String displayName = "Echoes port (Metroid Prime 2)";
    private static final Set<com.sytanex.nebulos.api.System> systems =
            SetsKt.setOf(com.sytanex.nebulos.api.System.GAMECUBE);
    /**
     * Extensions are held in lowercase and without a leading dot.
     */
    private static final Set<String> extensions = ArraysKt.toSet(
            new String[]{"iso", "gcm", "ciso", "rvz", "wia", "gcz", "wbfs"});

    /**
     * Private so that INSTANCE stays the only instance, and it is the one that register passes to
     * the registry.
     */
    private EchoesCore() {}

    @Override public String getId() { return id; }
    @Override public String getDisplayName() { return displayName; }
    @Override public String getVersion() {
        return "Metroid Prime 2 Echoes port 0.12.0 (nebulos patches)";
    }
    @Override public Set<com.sytanex.nebulos.api.System> getSystems() { return systems; }
    @Override public Set<String> getExtensions() { return extensions; }

    /** GameCube game IDs of Metroid Prime 2: Echoes. */
    private static final Set<String> GAME_IDS = ArraysKt.toSet(new String[]{"G2ME01", "G2MP01"});

    /**
     * True if the game ID, compared case-insensitively, is one of Echoes' game IDs.
     */
    public boolean isEchoesGameId(String gameId) {
        // Locale.ROOT keeps the upper-casing independent of the device locale, so "g2me01" becomes
        // "G2ME01" and matches; a null gameId throws NullPointerException.
        return GAME_IDS.contains(gameId.toUpperCase(java.util.Locale.ROOT));
    }

    @Override public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, EchoesActivity.class);
        CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
        // An intent started from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
        // or startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void register() { CoreRegistry.INSTANCE.register(this); }

    @Override public List<SubCore> getSubCores() { return CoreDescriptor.super.getSubCores(); }

    @Override public com.sytanex.nebulos.api.System sniff(String path, byte[] bytes) {
        return CoreDescriptor.super.sniff(path, bytes);
    }

}
