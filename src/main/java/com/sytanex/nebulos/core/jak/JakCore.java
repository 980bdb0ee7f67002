/*
 * Describes the OpenGOAL core to the NebulOS registry through one shared instance: its id, display
 * name, PS2 as the only system and iso as the only extension. launchIntent turns a launch request
 * into an Intent for JakActivity. It resolves a disc serial, taken from the request or read from
 * the image, through SERIALS to a game id and then through TITLES to a title. Fallbacks to jak1
 * and a generic title mean an unrecognised disc still launches. The registry sees the core only
 * after register() is called.
 */
package com.sytanex.nebulos.core.jak;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.Ps2DiscId;
import com.sytanex.nebulos.api.SubCore;
import com.sytanex.nebulos.api.System;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.SetsKt;

import unnamed.CommonUtils;
import unnamed.Indices;

/** OpenGOAL (Jak and Daxter) as a NebulOS core for PS2 discs. */
public final class JakCore implements CoreDescriptor {

    /**
     * Single shared instance. The constructor is private, so register() and JakData's lookups
     * always refer to this object.
     */
    public static final JakCore INSTANCE = new JakCore();

    /** Why save states are unavailable: the games keep their own saves. */
    public static final String STATE_UNAVAILABLE_REASON =
            "Jak and Daxter (OpenGOAL) uses the game's own saves.";

    public static final String ENGINE_ID = "1";

    public static final String EXTRA_ROM_PATH = "nebulos.jak.path";

    public static final String EXTRA_GAME = "nebulos.jak.game";

    private static final String id = "jak";

    private static final String displayName = "OpenGOAL (Jak and Daxter)";

    private static final Set<System> systems =
            SetsKt.setOf(System.PS2);
    private static final Set<String> extensions =
            SetsKt.setOf("iso");

    /**
     * Several regional serials map to each of the three game ids. The game ids are the keys of
     * TITLES and of JakData's storage table.
     */
    private static final Map<String, String> SERIALS = Indices.mapOf(
            new Pair<>("SCUS-97124", "jak1"),
            new Pair<>("SCES-50361", "jak1"),
            new Pair<>("SCPS-15021", "jak1"),
            new Pair<>("SCPS-56003", "jak1"),
            new Pair<>("SCUS-97265", "jak2"),
            new Pair<>("SCES-51608", "jak2"),
            new Pair<>("SCPS-15057", "jak2"),
            new Pair<>("SCKA-20010", "jak2"),
            new Pair<>("SCUS-97330", "jak3"),
            new Pair<>("SCUS-97516", "jak3"),
            new Pair<>("SCKA-20040", "jak3"),
            new Pair<>("SCES-52460", "jak3"));

    private static final Map<String, String> TITLES = Indices.mapOf(
            new Pair<>("jak1", "Jak and Daxter: The Precursor Legacy"),
            new Pair<>("jak2", "Jak II"),
            new Pair<>("jak3", "Jak 3"));

    private JakCore() {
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
        return "OpenGOAL (jak-project android-port, nebulos)";
    }

    @Override
    public Set<System> getSystems() {
        return systems;
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }

    @Override
    public List<SubCore> getSubCores() {
        // Delegates to the interface default, so this core declares no sub-cores of its own.
        return CoreDescriptor.super.getSubCores();
    }

    /** Disc serial to game id. */
    public final Map<String, String> getSERIALS() {
        return SERIALS;
    }

    /** Game id to display title. */
    public final Map<String, String> getTITLES() {
        return TITLES;
    }

    /** Whether serial is a Jak and Daxter disc OpenGOAL can play. */
    public final boolean isJakSerial(String serial) {
        // A null serial returns false without being looked up.
        return serial != null && SERIALS.containsKey(serial);
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        // Without a known game id, read the serial from the disc image.
        String serial = request.getGameId();
        if (serial == null) {
            serial = Ps2DiscId.INSTANCE.readSerial(new File(request.getRomPath()));
        }
        String game = SERIALS.get(serial);
        // Unknown or unreadable serials fall back to jak1, so any PS2 iso routed here launches as
        // the first game.
        if (game == null) {
            game = "jak1";
        }

        Intent intent = new Intent(context, JakActivity.class);
        // The chosen game id travels under EXTRA_GAME, and EXTRA_ROM_PATH is the key handed over
        // for the image path.
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, EXTRA_GAME, game);
        String title = TITLES.get(game);
        // The fallback title only applies if a game id has no TITLES entry. Every id that SERIALS
        // or the jak1 default can produce has one.
        if (title == null) {
            title = "Jak and Daxter";
        }
        intent.putExtra("nebulos.title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final void register() {
        CoreRegistry.INSTANCE.register(this);
    }

    @Override
    public System sniff(String fileName, byte[] header) {
        // Delegates to the interface default, so this core adds no header-based detection.
        return CoreDescriptor.super.sniff(fileName, header);
    }
}
