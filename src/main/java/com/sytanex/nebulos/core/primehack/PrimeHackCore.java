/*
 * Describes the PrimeHack core to the host: its id, name, the GameCube and Wii systems and
 * extensions it handles, and the launch Intent for PrimeHackActivity. sniff claims a file only
 * when discGameId finds a six-char game ID and a system in the header of a plain or container
 * image, and isPrimeGameId accepts that ID. register must be called for the core to be listed.
 */
package com.sytanex.nebulos.core.primehack;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;
import com.sytanex.nebulos.api.System;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.AndroidUtils;
import unnamed.CommonUtils;

/**
 * PrimeHack as a core for GameCube and Wii disc images. Sniffing only claims
 * discs whose game ID belongs to a Metroid Prime title.
 */
public final class PrimeHackCore implements CoreDescriptor {
    @NonNull
    public static final PrimeHackCore INSTANCE = new PrimeHackCore();

    /**
     * Covers the deepest read the code makes: the CISO path reads four bytes at 32_768 + 28,
     * ending at 32_800, inside these 32_832 bytes.
     */
    public static final int SNIFF_BYTES = 32_832;

    private static final Set<System> systems = ArraysKt.toSet(new System[] { System.GAMECUBE, System.WII });

    private static final Set<String> extensions =
            ArraysKt.toSet(new String[] { "iso", "gcm", "gcz", "ciso", "wbfs", "rvz", "wia", "tgc", "wad", "dol", "elf" });

    private PrimeHackCore() {}

    @NonNull
    @Override
    public String getId() {
        return "primehack";
    }

    @NonNull
    @Override
    public String getDisplayName() {
        return "PrimeHack (GameCube / Wii)";
    }

    @NonNull
    @Override
    public Set<System> getSystems() {
        return systems;
    }

    @NonNull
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
        return CoreDescriptor.super.getVersion();
    }

    @NonNull
    @Override
    public Intent launchIntent(@NonNull Context context, @NonNull LaunchRequest request) {
        // Extras carry the ROM path, URI, system and resume state under the core's package prefix;
        // the system goes in as its enum name string.
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, PrimeHackActivity.class);
        intent.putExtra("com.sytanex.nebulos.core.primehack.ROM_PATH", request.getRomPath());
        intent.putExtra("com.sytanex.nebulos.core.primehack.ROM_URI", request.getRomUri());
        intent.putExtra("com.sytanex.nebulos.core.primehack.SYSTEM", request.getSystem().name());
        intent.putExtra("com.sytanex.nebulos.core.primehack.RESUME_STATE", request.getResumeState());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @Nullable
    @Override
    public System sniff(@NonNull String fileName, @NonNull byte[] header) {
        // fileName is not consulted, so the extension plays no part; the returned system comes
        // from the disc magic found by discGameId.
        Pair<String, System> discId = discGameId(header);
        if (discId == null) {
            return null;
        }
        if (!isPrimeGameId(discId.getFirst())) {
            return null;
        }
        return discId.getSecond();
    }

    /**
     * Reads the 6-char game ID and the system from the header of a GameCube/Wii
     * disc image (plain, WBFS, CISO or RVZ/WIA).
     */
    @Nullable
    public final Pair<String, System> discGameId(@NonNull byte[] header) {
        // base is where the game ID starts: 0 for a plain image, 512 after a WBFS tag, 32_768
        // after CISO, 88 after RVZ or WIA. A header too short for a tag read gives an empty
        // string, which matches nothing and leaves base at 0.
        int base = 0;
        if (Intrinsics.areEqual(discGameIdTag(header, 0, 4), "WBFS")) {
            base = 512;
        }
        else if (Intrinsics.areEqual(discGameIdTag(header, 0, 4), "CISO")) {
            base = 32_768;
        }
        else {
            if (Intrinsics.areEqual(discGameIdTag(header, 0, 3), "RVZ") || Intrinsics.areEqual(discGameIdTag(header, 0, 3), "WIA")) {
                base = 88;
            }
        }
        String tag = discGameIdTag(header, base, 6);
        // Too few bytes past base give an empty tag, so a truncated header ends here.
        if (tag.length() < 6) {
            return null;
        }
        // Every ID char must be printable ASCII, 32 through 126; one control or high byte rejects
        // the image.
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (' ' > c || c >= 127) {
                return null;
            }
        }
        // GameCube disc magic sits at 0x1C, Wii disc magic at 0x18.
        System system;
        // GameCube is tried first. A header too short for either read gets -1 from discGameIdU32,
        // which matches neither magic, so the result is null.
        if (discGameIdU32(header, base + 28) == 3_258_163_005L) {
            system = System.GAMECUBE;
        }
        else {
            if (discGameIdU32(header, base + 24) != 1_562_156_707L) {
                return null;
            }
            system = System.WII;
        }
        return new Pair<>(tag, system);
    }

    private static String discGameIdTag(byte[] b, int off, int len) {
        if (b.length < off + len) {
            return "";
        }
        return new String(b, off, len, Charsets.US_ASCII);
    }

    private static long discGameIdU32(byte[] b, int off) {
        if (b.length < off + 4) {
            return -1L;
        }
        // Big-endian: bytes 01 02 03 04 give 0x01020304. Masking with 255 and widening to long
        // keep the result non-negative, so -1 can only mean too short.
        return ((((long) (b[off] & 255)) << 24) | (((long) (b[off + 1] & 255)) << 16) | (((long) (b[off + 2] & 255)) << 8) | ((long) (b[off + 3] & 255)));
    }

    /** Does a game ID belong to a Metroid Prime title? */
    public final boolean isPrimeGameId(@NonNull String id) {
        // IDs under three chars are rejected before the ID is tested against GM8, G2M, R3I and
        // R3M.
        return id.length() >= 3 && (StringsKt.startsWith(id, "GM8", false) || StringsKt.startsWith(id, "G2M", false) || StringsKt.startsWith(id, "R3I", false) || StringsKt.startsWith(id, "R3M", false));
    }

    /** Loose, case-insensitive title match for Metroid Prime games. */
    public final boolean isPrimeTitle(@NonNull String name) {
        // Separators between the words are free, so 'Metroid: Prime' and 'metroid-prime' both fit
        // the first alternative; \b keeps 'Prime 20' from fitting the second.
        return AndroidUtils.matchesPattern(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE,
                "metroid\\s*[-:._ ]*\\s*prime|prime\\s*(2|3)\\b|prime trilogy", name);
    }

    public final void register() {
        // Save-data migrations are set up before the core is added to the registry.
        PrimeHackSaveData.INSTANCE.registerMigrations();
        CoreRegistry.INSTANCE.register(this);
    }
}
