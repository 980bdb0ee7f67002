/*
 * Describes the Ocarina of Time core to the registry: its id, names, N64 system and ROM
 * extensions. sniff accepts a file from its first 64 header bytes alone. Those bytes are copied,
 * turned into big-endian order by toBigEndian, and then the title and game code fields are
 * checked. register wires the save migrations and then adds this instance to CoreRegistry.
 * launchIntent builds the Intent that starts ShipwrightActivity with the ROM extras.
 */
package com.sytanex.nebulos.core.shipwright;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;

import java.util.Arrays;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import unnamed.CommonUtils;

/**
 * the core: registers the descriptor and owns the sniffer — a header is
 * Ocarina of Time when it opens "THE LEGEND OF ZELDA" in any byte order
 * with game code CZL.
 */
public final class ShipwrightCore implements CoreDescriptor {
    public static final ShipwrightCore INSTANCE = new ShipwrightCore();
    /**
     * Minimum header length sniff needs; 64 bytes covers the title field at 0x20..0x33 and the
     * game code at 0x3B..0x3D.
     */
    public static final int SNIFF_BYTES = 64;
    /**
     * Intent extra key that launchIntent hands to putRomExtras for the ROM.
     */
    public static final String EXTRA_ROM_PATH = "nebulos.shipwright.path";
    public static final String ENGINE_ID = "1";
    public static final String STATE_UNAVAILABLE_REASON =
            "Ocarina of Time (Ship of Harkinian) uses the game's own saves.";
    private static final Set<com.sytanex.nebulos.api.System> SYSTEMS =
            SetsKt.setOf(com.sytanex.nebulos.api.System.N64);
    private static final Set<String> EXTENSIONS =
            SetsKt.setOf(new String[]{"z64", "n64", "v64"});

    private ShipwrightCore() {}

    @NonNull @Override public String getId() { return "shipwright"; }
    @NonNull @Override public String getDisplayName()
    { return "Ship of Harkinian (Ocarina of Time)"; }
    @NonNull @Override public String getVersion()
    { return "Ship of Harkinian 9.2.3 (android fork, nebulos patches)"; }
    @NonNull @Override public Set<com.sytanex.nebulos.api.System> getSystems()
    { return SYSTEMS; }
    @NonNull @Override public Set<String> getExtensions() {
        return EXTENSIONS;
    }

    @Nullable @Override
    public com.sytanex.nebulos.api.System sniff(
            @NonNull String fileName, @NonNull byte[] header) {
        // fileName is not consulted; the header alone decides, and any other ROM gives null.
        return isOcarinaOfTimeHeader$core_shipwright(header)
                ? com.sytanex.nebulos.api.System.N64
                : null;
    }

    /**
     * true when the header says Ocarina of Time — opened with the title at
     * 0x20 in any byte order (big-endian, byte-swapped or little-endian)
     * and the game code "CZL" at 0x3B.
     */
    public boolean isOcarinaOfTimeHeader$core_shipwright(@NonNull byte[] header) {
        // A shorter header is rejected before copyOf, which would otherwise pad it out with zero
        // bytes.
        if (header.length < SNIFF_BYTES) return false;
        // Arrays.copyOf hands toBigEndian a private array, so its in-place swaps never change the
        // caller's header.
        byte[] be = toBigEndian(Arrays.copyOf(header, SNIFF_BYTES));
        if (be == null) return false;
        // 32 = 0x20 and 59 = 0x3B; the 19-character title needs to match case-sensitively only at
        // the start of the 20-byte field, so any trailing padding is ignored.
        String title = new String(be, 32, 20, Charsets.UTF_8);
        String code = new String(be, 59, 3, Charsets.UTF_8);
        return StringsKt.startsWith(title, "THE LEGEND OF ZELDA", false)
                && code.equals("CZL");
    }

    /** OoT name check against the title pattern. */
    public boolean isOcarinaOfTimeTitle(@Nullable String name) {
        // The pattern allows any or no whitespace and any case, so "OcarinaOfTime" and "ocarina
        // of time" both match; null never matches.
        return name != null && TITLE.containsMatchIn(name);
    }

    /**
     * Declared after INSTANCE, but the constructor does not touch it, so static init order does
     * not matter.
     */
    private static final Regex TITLE = new Regex(
            "ocarina\\s*of\\s*time", RegexOption.IGNORE_CASE);

    public void register() {
        // An empty method in ShipwrightSaveData, so only the registry call below has an effect.
        ShipwrightSaveData.INSTANCE.registerMigrations();
        CoreRegistry.INSTANCE.register(this);
    }

    @NonNull @Override
    public Intent launchIntent(
            @NonNull Context context, @NonNull LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(
                context,
                request,
                context,
                com.sytanex.nebulos.core.shipwright.ShipwrightActivity.class);
        CommonUtils.putRomExtras(
                request,
                intent,
                EXTRA_ROM_PATH,
                "nebulos.title",
                "The Legend of Zelda: Ocarina of Time");
        // Needed when the given context is not an Activity, since starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reads bytes 0..3 as a big-endian int and rearranges the same array in place to match; an
     * unknown magic gives null, so sniff rejects the file.
     */
    private byte[] toBigEndian(byte[] header) {
        int magic = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16)
                | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        byte[] b = header;
        switch (magic) {
            case 0x80371240: break;  // big-endian
            // Swaps each byte pair, so a header opening 37 80 40 12 becomes 80 37 12 40.
            case 0x37804012: for (int i = 0; i + 1 < b.length; i += 2) {
                byte t = b[i]; b[i] = b[i + 1]; b[i + 1] = t;
            } break;  // byte-swapped
            // Reverses each 4-byte word; 64 is a multiple of 4, so every word of the copy is
            // covered.
            case 0x40123780: for (int i = 0; i + 3 < b.length; i += 4) {
                byte t = b[i]; b[i] = b[i + 3]; b[i + 3] = t;
                t = b[i + 1]; b[i + 1] = b[i + 2]; b[i + 2] = t;
            } break;  // little-endian
            default: return null;
        }
        return b;
    }
}
