package com.sytanex.nebulos.core.zelda2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The ROM this engine runs. Only one exact ROM image is accepted; anything else is refused.
 */
public final class Zelda2Rom {
    public static final Zelda2Rom INSTANCE = new Zelda2Rom();
    /* SHA-1 of the ROM after its 16-byte iNES header. */
    private static final String BODY_SHA1 = "11333adb723a5975e0ecca3aee8f4747aa8d2d26";

    /* Size of the supported ROM file, header included. */

    public static final long SIZE = 262160L;

    public static final String REFUSAL = "This is not a supported ROM.\n\nThe port needs the US release of Zelda II: The Adventure of Link (.nes). Choose another engine for this game to play other versions.";

    private Zelda2Rom() {}

    private static String formatByte(byte b) {
        // "%02x" on a Byte gives two lowercase digits, with negatives taken mod 256: -1 gives
        // "ff", 10 gives "0a". This matches the lowercase BODY_SHA1.
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    /** Whether the bytes are the supported ROM: right size, iNES header and body hash. */
    public final boolean isSupported(byte[] stored) throws IOException, NoSuchAlgorithmException {
        // Length and the iNES magic "NES" plus 0x1A are checked before any hashing.
        if (stored.length != SIZE || stored[0] != 78 || stored[1] != 69 || stored[2] != 83 || stored[3] != 26) {
            return false;
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Only bytes 16 onward are hashed, so header bytes 4 to 15 may differ and still pass.
        sha1.update(stored, 16, stored.length - 16);
        byte[] byteArray = sha1.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : byteArray) {
            builder.append(formatByte(b));
        }
        return builder.toString().equals(BODY_SHA1);
    }
}
