package com.sytanex.nebulos.core.zelda3;

import android.content.Context;

import com.sytanex.nebulos.api.ExternalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * On-disk layout for the Zelda 3 engine: which directory the engine's data
 * lives in, the file holding its settings, the one game file it is willing
 * to play, and the version stamp written next to the generated data.
 *
 * <p>The engine needs the data table assembled from the player's own ROM
 * dump. That blob is derived here, locally (see {@link #buildAssets}), and
 * later launches accept it as long as the stamp beside it matches this
 * builder version.
 */
public final class Zelda3Files {

    /** Generated game data. */
    private static final String ASSETS_FILE = "zelda3_assets.dat";

    /** Engine settings file in the engine's data directory. */
    public static final String INI = "zelda3.ini";

    /** The one ROM the engine will read: the US release, identified by its SHA-1. */
    private static final String US_ROM_SHA1 = "6d4f10a8b10e10dbe624cb23cf03b88bb8252973";

    /** Size of the copier header some dumps carry in front of the cartridge data. */
    private static final int HEADER = 512;

    /** Cartridge data size of the US release without any copier header (1 MB). */
    private static final int ROM_SIZE = 1 << 20;

    /**
     * Builder version stamped beside the data; data with any other stamp is
     * treated as missing.
     */
    private static final String BUILDER_VERSION = "1";

    public static final Zelda3Files INSTANCE = new Zelda3Files();

    private Zelda3Files() {}

    /** The engine's data directory, created on first use. */
    public File dataDir(Context context) {
        context.getClass();
        File dir = new File(context.getFilesDir(), "zelda3");
        // The result is ignored because mkdirs also returns false when the directory already
        // exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Makes sure the engine's settings file exists, seeding it from the
     * bundled asset. Throws if seeding fails.
     */
    public void ensureSettings(Context context) throws IOException {
        context.getClass();
        File target = new File(dataDir(context), INI);
        // Any non-empty file is kept as is. A missing file reads as length 0, so it is seeded.
        if (target.length() > 0) {
            return;
        }
        InputStream in = context.getAssets().open("zelda3/" + INI);
        // The output stream is closed before the input. On a throw, each stream goes to
        // closeFinally with the pending exception, which is then rethrown.
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                in.getClass();
                ByteStreamsKt.copyTo(in, out, 8192);
            } catch (Throwable th) {
                CloseableHelper.closeFinally(out, th);
                throw th;
            }
            out.close();
        } catch (Throwable th) {
            CloseableHelper.closeFinally(in, th);
            throw th;
        }
        in.close();
    }

    /**
     * Whether a finished data blob exists, either built here or linked in
     * from external data whose stamp matches this builder version.
     */
    public boolean hasAssets(Context context) {
        context.getClass();
        if (current(context)) {
            return true;
        }
        ExternalData ed = ExternalData.INSTANCE;
        // Adopt an external copy of the table only when its stamp matches this builder version.
        if (Intrinsics.areEqual(
                ed.note(context, "zelda3", ".assets-version"), BUILDER_VERSION)) {
            // The local blob is removed before linking, so a failed link leaves no blob at all.
            new File(dataDir(context), ASSETS_FILE).delete();
            if (!ed.link(
                    context, "zelda3", dataDir(context), CollectionsKt.listOf(new String[]{ASSETS_FILE})).isEmpty()) {
                FilesKt.writeText(stamp(context), BUILDER_VERSION, Charsets.UTF_8);
                // This rechecks through current(), so a linked file that is empty still counts as
                // missing.
                return current(context);
            }
        }
        return false;
    }

    /**
     * The current builder's table is on disk: the file is not empty and the
     * stamp beside it matches this build.
     */
    private boolean current(Context context) {
        // A missing file has length 0 and counts as absent.
        if (new File(dataDir(context), ASSETS_FILE).length() > 0) {
            File stamp = stamp(context);
            // A missing stamp compares as null and never matches.
            return Intrinsics.areEqual(
                    stamp.isFile() ? FilesKt.readText(stamp, Charsets.UTF_8) : null, BUILDER_VERSION);
        }
        return false;
    }

    /** Stamp file written beside the data once it was assembled by this build. */
    private File stamp(Context context) {
        return new File(dataDir(context), ".assets-version");
    }

    /**
     * Derives the data table from a ROM the player supplied.
     *
     * <p>Blocks while it works. Returns {@code null} on success or a
     * human-readable reason to show in the picker. The source file is read
     * in place.
     *
     * <p>The blob is written to a sibling temporary file and renamed into
     * place, so an interrupted build never leaves a partial blob under the
     * final name.
     */
    public String buildAssets(Context context, File romFile, Function1<Float, Unit> progress)
            throws IOException, NoSuchAlgorithmException {

        // Each getClass() call throws NullPointerException on a null argument before any file is
        // touched.
        context.getClass();
        romFile.getClass();
        progress.getClass();
        if (!romFile.isFile()) {
            return CommonUtils.concat2("The ROM was not found: ", romFile.getPath());
        }
        long length = romFile.length();
        // Only 1,048,576 bytes (bare) or 1,049,088 bytes (with a 512-byte copier header) are
        // accepted.
        if (length != ROM_SIZE && length != ROM_SIZE + HEADER) {
            return wrongRom(length + " bytes");
        }
        // SHA-1 of the cartridge data only, skipping any copier header.
        byte[] romBytes = FilesKt.readBytes(romFile);
        // The offset is 0 for a bare dump and 512 for a headered one, so both give the same
        // digest.
        String digest = sha1(romBytes, romBytes.length - ROM_SIZE);
        if (!Intrinsics.areEqual(digest, US_ROM_SHA1)) {
            return wrongRom(CommonUtils.concat2("SHA-1 ", digest));
        }

        // The builder receives the whole file, including any header.
        byte[] assets = Zelda3Assets.INSTANCE.build(romBytes, progress);

        File dir = dataDir(context);
        // The temporary file sits in the same directory, so the rename stays within one
        // filesystem.
        File tmp = new File(dir, "zelda3_assets.dat.tmp");
        FilesKt.writeBytes(tmp, assets);
        // If the rename fails, the stamp is not written, so the data is not marked current.
        if (!tmp.renameTo(new File(dir, ASSETS_FILE))) {
            return "Could not write the game data.";
        }
        // The stamp is written only after the blob is in place under its final name.
        FilesKt.writeText(stamp(context), BUILDER_VERSION, Charsets.UTF_8);
        return null;
    }

    private String wrongRom(String detail) {
        return CommonUtils.concat2(
                "This is not the supported ROM.\n\nThe port needs the US release of "
                        + "A Link to the Past (1 MB .sfc). Choose another engine for this "
                        + "game to play other versions.\n\nThis file: ",
                detail);
    }

    private String sha1(byte[] data, int offset) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data, offset, data.length - offset);
        byte[] raw = md.digest();
        // Lowercase hex, two digits per byte, to match US_ROM_SHA1. For example, byte -1 formats
        // as "ff", and 20 bytes give 40 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(String.format("%02x", Arrays.copyOf(new Object[] { Byte.valueOf(b) },
            1)));
        }
        return hex.toString();
    }

}
