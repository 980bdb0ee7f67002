/*
 * Validates a chosen ROM file and provides the core's private data folder. checkRom returns null
 * when the file is accepted and otherwise a user-facing message. It checks existence first, then
 * the exact size, and then a CRC32 of everything after the header, formatted as eight lowercase
 * hex digits and compared with IMAGE.
 */
package com.sytanex.nebulos.core.smb1;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import kotlin.io.FilesKt;

public final class Smb1Files {
    private static final String IMAGE = "d445f698";
    public static final String INI = "config.ini";
    public static final Smb1Files INSTANCE = new Smb1Files();

    private Smb1Files() {
    }

    private final String wrongRom(String str) {
        return "This is not the supported ROM.\n\nThe port needs the World / US release of Super Mario Bros. (.nes). Choose another engine for this game to play other versions.\n\nThis file: " + str;
    }

    public final String checkRom(File file) throws IOException {
        file.getClass();
        if (!file.isFile()) {
            return "The ROM was not found: " + file.getPath();
        }
        long length = file.length();
        // The size is checked before the file is read, so a wrong file is rejected without loading
        // it; for example, a 1024-byte file yields the message ending "This file: 1024 bytes".
        if (length != 40976) {
            return wrongRom(length + " bytes");
        }
        byte[] bArrReadBytes = FilesKt.readBytes(file);
        Object[] objArr = new Object[1];
        CRC32 crc32 = new CRC32();
        // skip the 16-byte iNES header
        crc32.update(bArrReadBytes, 16, bArrReadBytes.length - 16);
        objArr[0] = Long.valueOf(crc32.getValue());
        // %08x zero-pads, so a CRC of 0x1234 becomes "00001234" and can be compared with the
        // eight-digit IMAGE string.
        String str = String.format("%08x", Arrays.copyOf(objArr, 1));
        if (str.equals(IMAGE)) {
            return null;
        }
        return wrongRom("checksum " + str);
    }

    public final File dataDir(Context context) {
        context.getClass();
        // Returns the smb1 folder under getFilesDir whether it already existed or was just
        // created.
        File file = new File(context.getFilesDir(), "smb1");
        file.mkdirs();
        return file;
    }
}
