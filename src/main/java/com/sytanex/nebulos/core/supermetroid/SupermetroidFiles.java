package com.sytanex.nebulos.core.supermetroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

/**
 * ROM and settings staging for the sm engine:
 *
 *  1. **Validate.** [copyRom] checks the chosen file is the exact
 *     supported Super Metroid release (size + SHA-1) before anything
 *     is staged.
 *
 *  2. **Strip any copier header.** A file of [ROM_SIZE] + [HEADER]
 *     bytes is read from the end, so the header is skipped.
 *
 *  3. **Stage canonically.** The validated ROM body is written to the
 *     fixed app-private `sm.smc` via a temp file and a rename.
 *
 *  4. **Ensure settings.** [ensureSettings] copies the bundled
 *     `assets/supermetroid/sm.ini` into the game folder when it is
 *     missing or empty, never overwriting a non-empty one.
 */
public final class SupermetroidFiles {
    public static final SupermetroidFiles INSTANCE = new SupermetroidFiles();

    private SupermetroidFiles() {}

    /** Fixed ROM filename in the game folder. */
    private static final String ROM_FILE = "sm.smc";

    /** Game-folder settings filename (the assets copy ships under the
     *  same name). */
    public static final String INI = "sm.ini";

    /** The game-folder subdirectory (matches the bundled asset tree). */
    private static final String SM_DIR = "supermetroid";

    /** Size of the supported header-less ROM body (3 MiB). */
    private static final int ROM_SIZE = 3 * 1024 * 1024;

    /** Size of an optional copier header in front of the ROM body. */
    private static final int HEADER = 512;

    /** SHA-1 of the supported header-less ROM body (lowercase hex). */
    private static final String ROM_SHA1 = "da957f0d63d14cb441d215462904c4fa8519c613";

    /**
     * 8 KiB buffer for copying the bundled ini.
     */
    private static final int IO_BUF = 8 * 1024;

    /** The engine's private game folder, created on demand. */
    public File dataDir(@NotNull Context context) {
        File dir = new File(context.getFilesDir(), SM_DIR);
        // Runs on every call; an existing folder is left as it is.
        dir.mkdirs();
        return dir;
    }

    /** True iff a ROM is already staged (size matches). */
    public boolean hasRom(@NotNull Context context) {
        File rom = new File(dataDir(context), ROM_FILE);
        // A missing file has length 0, so this returns false. Only the size is checked here; the
        // hash was verified before staging.
        return rom.length() == ROM_SIZE;
    }

    /** Validate [source] and stage its ROM body to [dataDir]/sm.smc,
     *  skipping a copier header when present. Returns null on success,
     *  otherwise a reason to show the user. */
    public String copyRom(@NotNull Context context, @NotNull File source)
            throws IOException, java.security.NoSuchAlgorithmException {
        if (!source.isFile()) return "The ROM was not found: " + source.getPath();
        long size = source.length();
        // Only these two sizes pass; anything else is rejected before the file is read into
        // memory.
        if (size != ROM_SIZE && size != ROM_SIZE + HEADER)
            return wrongRom(size + " bytes");
        byte[] raw = FilesKt.readBytes(source);
        // The ROM body is the last ROM_SIZE bytes.
        int offset = raw.length - ROM_SIZE;
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
        // Only the body is hashed, so headered and bare copies of the same ROM both pass.
        digest.update(raw, offset, ROM_SIZE);
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, the same form as ROM_SHA1.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        String actual = hex.toString();
        if (!actual.equals(ROM_SHA1)) return wrongRom("SHA-1 " + actual);
        File dir = dataDir(context);
        // Writing to a temp file first means sm.smc only appears once the whole body is written.
        File temp = new File(dir, ROM_FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(raw, offset, ROM_SIZE);
        }
        File target = new File(dir, ROM_FILE);
        if (!temp.renameTo(target)) return "Could not copy the ROM into the game folder.";
        return null;
    }

    /** The wrong-ROM reason, naming the supported release and what the
     *  chosen file is. */
    private String wrongRom(@NotNull String detail) {
        return "This is not the supported ROM.\n\nThe port needs the Japan/USA release of "
                + "Super Metroid (3 MB .sfc). Choose another engine for this game to play "
                + "other versions.\n\nThis file: " + detail;
    }

    /** Ensure the bundled `sm.ini` is in the game folder. An existing,
     *  non-empty ini is never overwritten. */
    public void ensureSettings(@NotNull Context context) throws IOException {
        File target = new File(dataDir(context), INI);
        // Length is 0 for a missing or empty file, so both get the bundled copy.
        if (target.length() > 0L) return;
        try (java.io.InputStream in =
                        context.getAssets().open(SM_DIR + "/" + INI);
                FileOutputStream out = new FileOutputStream(target)) {
            ByteStreamsKt.copyTo(in, out, IO_BUF);
        }
    }
}
