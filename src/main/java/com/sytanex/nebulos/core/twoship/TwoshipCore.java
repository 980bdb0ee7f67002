package com.sytanex.nebulos.core.twoship;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;

import java.util.Arrays;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import unnamed.CommonUtils;
import unnamed.TextCharsets;

/**
 * The 2 Ship 2 Harkinian adapter. Launches the engine's own activity and describes the
 * engine to Nebulos. `sniff` claims Majora's Mask N64 images by header instead of by
 * file name.
 */
public final class TwoshipCore implements CoreDescriptor {
    public static final TwoshipCore INSTANCE = new TwoshipCore();

    public static final String ENGINE_ID = "1";
    private static final String id = "twoship";
    private static final String displayName = "2 Ship 2 Harkinian (Majora's Mask)";

    private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.N64);
    private static final Set<String> extensions = SetsKt.setOf(new String[]{"z64", "n64", "v64"});

    /** Intent extra carrying the ROM path to the activity. */
    public static final String EXTRA_ROM_PATH = "nebulos.twoship.path";

    /** Number of header bytes read when sniffing a ROM. */
    public static final int SNIFF_BYTES = 64;

    private static final Regex TITLE = new Regex("majora", RegexOption.IGNORE_CASE);

    /**
     * Same text as TwoshipSession's own reason, held as a separate string, so edit both together.
     */
    public static final String STATE_UNAVAILABLE_REASON = "Majora's Mask (2 Ship 2 Harkinian) uses the game's own saves.";

    private TwoshipCore() {}

    /**
     * Brings a z64, n64 or v64 image into big-endian byte order, in place, by its first
     * four bytes; null for an unknown signature.
     */
    private final byte[] toBigEndian(byte[] bytes) {
        // The first four bytes, read as a big-endian int, pick the case, so the array needs at
        // least four bytes.
        switch (((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8) | (bytes[3] & 255)) {
            case 931151890: {
                // Byte-swapped: swap each pair of bytes.
                int i = 0;
                // An odd final byte has no partner and stays where it is.
                while (i + 1 < bytes.length) {
                    byte b = bytes[i];
                    bytes[i] = bytes[i + 1];
                    bytes[i + 1] = b;
                    i += 2;
                }
                return bytes;
            }
            // This signature is already in big-endian order, so the bytes come back unchanged.
            case -2143874496:
                return bytes;
            case 1074935680: {
                // Little-endian: reverse each group of four bytes.
                int i = 0;
                // Up to three trailing bytes past the last full group stay as they are; the
                // 64-byte sniff copy has none.
                while (i + 3 < bytes.length) {
                    byte b = bytes[i];
                    byte b1 = bytes[i + 1];
                    bytes[i] = bytes[i + 3];
                    bytes[i + 1] = bytes[i + 2];
                    bytes[i + 2] = b1;
                    bytes[i + 3] = b;
                    i += 4;
                }
                return bytes;
            }
            default:
                return null;
        }
    }

    /** Checks the game code and internal name of an N64 header for Majora's Mask. */
    public final boolean isMajorasMaskHeader$core_twoship(byte[] header) {
        // Shorter input cannot hold the fields read below, and toBigEndian needs four bytes.
        if (header.length < SNIFF_BYTES) {
            return false;
        }
        // Works on a 64-byte copy because the swap is done in place, so the caller's header stays
        // as given.
        byte[] data = toBigEndian(Arrays.copyOf(header, SNIFF_BYTES));
        if (data == null) {
            return false;
        }
        // The internal name is bytes 32 to 51 and the code is bytes 59 to 61, both read from the
        // reordered copy.
        String name = new String(data, 32, 20, TextCharsets.utf8);
        String code = new String(data, 59, 3, TextCharsets.utf8);
        // The code and one of the two name texts must both match; the code alone is not enough.
        return code.equals("NZS") && (StringsKt.contains(name, "ZELDA MAJORA", false) || StringsKt.contains(name, "THE LEGEND OF ZELDA", false));
    }

    public final boolean isMajorasMaskTitle(String name) {
        // Null never matches.
        return name != null && TITLE.containsMatchIn(name);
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
    public String getVersion() {
        // TwoshipFiles.dropStaleArchives also uses this text as its stamp, so any change here
        // deletes mm.o2r on the next prepare.
        return "2 Ship 2 Harkinian 5.0.1-android.3 (nebulos patches)";
    }

    @Override
    public Intent launchIntent(Context context, LaunchRequest request) {
        Intent intent = CommonUtils.createLaunchIntent(context, request, context, TwoshipActivity.class);
        CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", "The Legend of Zelda: Majora's Mask");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public com.sytanex.nebulos.api.System sniff(String file, byte[] header) {
        // The file name is ignored; null leaves the file unclaimed by this core.
        if (isMajorasMaskHeader$core_twoship(header)) {
            return com.sytanex.nebulos.api.System.N64;
        }
        return null;
    }

    public final void register() {
        TwoshipSaveData.INSTANCE.registerMigrations();
        CoreRegistry.INSTANCE.register(this);
    }
}
