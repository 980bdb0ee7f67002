/*
 * Checks whether a chosen ROM file is one the zelda1 port accepts, and supplies the port's data
 * folder. checkRom runs its checks in order: the file exists, it has exactly 131088 bytes, and its
 * checksum is in IMAGES. It returns null on success, or a user-facing message naming what failed.
 */
package com.sytanex.nebulos.core.zelda1;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.CRC32;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import unnamed.CommonUtils;

public final class Zelda1Files {
    public static final Zelda1Files INSTANCE = new Zelda1Files();
    private static final Set<String> IMAGES = ArraysKt.toSet(new String[]{"eaf7ed72", "3fe272fb", "c452304e", "397b56a6", "75df5631"});
    public static final String SAVE = "saves/zelda.sav";
    public static final String INI = "config.ini";

    private Zelda1Files() {
    }

    public final File dataDir(Context context) {
        File it = new File(context.getFilesDir(), "zelda1");
        it.mkdirs();
        return it;
    }

    private final String wrongRom(String whatWasGiven) {
        return CommonUtils.concat("This is not a supported ROM.\n\nThe port needs the US release of The Legend of Zelda (.nes). Choose another engine for this game to play other versions.\n\nThis file: ", whatWasGiven);
    }

    public final String checkRom(File rom) throws IOException {
        if (!rom.isFile()) {
            return CommonUtils.concat("The ROM was not found: ", rom.getPath());
        }
        // The size check runs before reading, so a file of any other length is rejected without
        // being loaded into memory.
        if (rom.length() != 131088) {
            return wrongRom(rom.length() + " bytes");
        }
        // A read error throws IOException to the caller instead of producing a message.
        byte[] bytes = FilesKt.readBytes(rom);
        // Checksum covers the image after the 16-byte header.
        CRC32 crc = new CRC32();
        crc.update(bytes, 16, bytes.length - 16);
        // Formatted as eight lowercase hex digits with zero padding, so a CRC of 0x1a2b becomes
        // "00001a2b" and is compared with IMAGES as text.
        String checksum = String.format("%08x", Arrays.copyOf(new Object[]{crc.getValue()}, 1));
        if (IMAGES.contains(checksum)) {
            return null;
        }
        return wrongRom("checksum " + checksum);
    }
}
