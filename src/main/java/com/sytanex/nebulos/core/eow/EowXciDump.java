package com.sytanex.nebulos.core.eow;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Unit;

import unnamed.AndroidUtils;
import unnamed.ArrayUtils2;
import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.GameDumper;
import unnamed.PrepareException;
import unnamed.ProgressMath;
import unnamed.Strings;

/**
 * Extracts the base game from an XCI on first launch, using the bundled
 * {@code hactool} binary (libhactool.so).
 *
 * The secure partition is decrypted to a work directory first, then the largest
 * NCA found there is extracted: its exefs into the game folder and its RomFS into
 * the romfs home returned by {@link #romfsHome}.
 */
public final class EowXciDump implements GameDumper {

    private static final long GB = 1073741824L;
    /** Expected number of RomFS files, used to scale the extraction progress. */
    private static final float ROMFS_FILES = 10_963f;
    private static final String TAG = "EowXciDump";
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final EowXciDump INSTANCE = new EowXciDump();

    /**
     * First 8 bytes of the exefs main build ID (NSO header offset 0x40) of
     * version 1.0.0, the only version this core runs.
     */
    private static final byte[] MAIN_BUILD_ID_100 = {
        (byte) 0xA5, (byte) 0x81, 0x40, 0x6B, (byte) 0xC9, (byte) 0x85, (byte) 0x86, 0x51
    };
    /** Free space required before the first extraction (16 GB). */
    private static final long MIN_FREE_FOR_FIRST_LAUNCH = 16L * 1024 * 1024 * 1024;

    private EowXciDump() {}

    @Override
    public JSONObject dump(
        final Context ctx,
        final String romPath,
        final File targetRoot,
        final String gameName,
        final Function2 onProgress
    ) throws IOException, JSONException, PrepareException {
        // A path without a dot yields "", which fails the check below.
        final String extension = StringsKt.substringAfterLast(romPath, '.', "").toLowerCase(Locale.ROOT);
        if (!extension.equals("xci")) {
            throw new PrepareException(gameName, gameName + " must be an XCI (cartridge image) for this core.\nA ." + extension + " file is not supported yet.");
        }

        final File extractor = new File(ctx.getApplicationInfo().nativeLibraryDir, "libhactool.so");
        if (!extractor.isFile()) throw new PrepareException(gameName, "The game-file extractor is missing from this build.");

        final File keys = new File(ctx.getExternalFilesDir(null), "keys/prod.keys");
        if (!keys.isFile()) {
            throw new PrepareException(gameName, Strings.concat(
                "Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n",
                keys.getParent()
            ));
        }

        final File romfsDir = romfsHome(romPath, targetRoot); // <home>/romfs
        final File romfsDirParent = romfsDir.getParentFile(); // <home>
        final File partialRomfsDir = new File(romfsDirParent, "romfs.part");
        final File markerMinor = new File(romfsDirParent, "romfs.complete");
        // Both the marker and the folder must exist; then this run extracts only exefs, skipping
        // the free-space check and the RomFS.
        final boolean readyMinor = markerMinor.isFile() && romfsDir.isDirectory();
        // All work folders share the RomFS home's parent, so the final rename stays on one volume.
        final File workDir = new File(romfsDirParent, ".xci-tmp"); // decrypted secure partition

        if (romfsDirParent != null) {
            romfsDirParent.mkdirs();
        }
        if (!readyMinor) {
            // A failing free-space query never blocks the launch.
            long free;
            try {
                free = new StatFs(romfsDirParent.getPath()).getAvailableBytes();
            } catch (Throwable e) {
                free = Long.MAX_VALUE;
            }
            // The limit is 17,179,869,184 bytes; the message rounds free space down, so 15.9 GB
            // shows as 15.
            if (free < MIN_FREE_FOR_FIRST_LAUNCH) {
                throw new PrepareException(gameName,
                    "Not enough free space for the first launch.\n" + gameName
                    + " needs about 16 GB free on the volume holding the game file (about 8 GB are kept afterwards); "
                    + free / GB + " GB are free.");
            }
        }

        final File complete = new File(workDir, "secure.complete");
        // The marker is written only after phase 1 finished, so without it any existing work
        // folder may be partial and is wiped.
        if (!complete.isFile()) {
            FilesKt.deleteRecursively(workDir); // clean slate if the marker is missing
            workDir.mkdirs();
        }

        boolean phase1Ok = false;
        try {
            // Phase 1: decrypt the secure partition into <workDir>, unless a previous run completed it.
            if (!complete.isFile()) {
                onProgress.invoke(0.01f, "Reading " + gameName + " from the XCI (first launch only)");
                final IntRef ffpkCount = new IntRef();
                run(
                    extractor,
                    CollectionsKt.listOf(new String[]{
                        "-k", keys.getPath(), "--disablekeywarns", "-t", "xci",
                        "--securedir=" + workDir.getPath(), romPath
                    }),
                    line -> reportReadProgress(ffpkCount, onProgress, gameName, (String) line)
                );
                // Reached only when hactool exited 0; a later retry then skips phase 1.
                FilesKt.writeText(complete, "1", Charsets.UTF_8);
            }

            // Phase 2: the largest NCA of the secure partition holds the game's exefs and RomFS.
            File bestNca = null;
            final File[] ncas = workDir.listFiles(f ->
                f.isFile() && AndroidUtils.fileNameMatches(f, ".nca", false)
                    && !AndroidUtils.fileNameMatches(f, ".cnmt.nca", false));
            if (ncas != null) {
                for (final File nca : ncas) {
                    // Ties keep the first file listed, and listFiles gives no defined order.
                    if (bestNca == null || nca.length() > bestNca.length()) bestNca = nca;
                }
            }
            if (bestNca == null) {
                throw new PrepareException(gameName, "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
            }
            // Wipe everything in the game folder except the romfs folder.
            final File[] gameFiles = targetRoot.listFiles();
            if (gameFiles != null) {
                for (final File it : gameFiles) {
                    // The romfs folder survives because, without a writable storage volume,
                    // romfsHome places the RomFS there and it may already be complete.
                    if (!CommonUtils.areEqual(it.getName(), "romfs") && !it.equals(workDir) && !it.equals(markerMinor)) {
                        FilesKt.deleteRecursively(it);
                    }
                }
            }
            new File(targetRoot, "romfs").mkdirs();
            final List<String> args2 = CollectionsKt.arrayListOf(new String[]{
                "-k", keys.getPath(),
                "--disablekeywarns", "-t", "nca",
                "--exefsdir=" + new File(targetRoot, "exefs").getPath()
            });
            // Without --romfsdir hactool extracts only the exefs.
            if (!readyMinor) {
                // A romfs.part left by an interrupted run is removed so hactool writes into an
                // empty tree.
                FilesKt.deleteRecursively(partialRomfsDir);
                args2.add("--romfsdir=" + partialRomfsDir.getPath());
            }
            args2.add(bestNca.getPath());
            final IntRef romfsCount = new IntRef();
            onProgress.invoke(0.11f, "Extracting " + gameName + " game files (first launch only)");
            run(
                extractor,
                args2,
                line -> reportExtractProgress(romfsCount, onProgress, gameName, (String) line)
            );
            if (!readyMinor) {
                // The completed tree is moved into place only after extraction succeeded.
                FilesKt.deleteRecursively(romfsDir);
                if (!partialRomfsDir.renameTo(romfsDir)) {
                    throw new PrepareException(gameName, "Could not finish the game files (" + partialRomfsDir.getPath() + ").");
                }
                // Written after the rename; if the run stops in between, the next run sees no
                // marker and extracts the RomFS again.
                FilesKt.writeText(markerMinor, "1.0.0", Charsets.UTF_8);
            }

            // Build ID of exefs/main, read from the NSO header.
            byte[] mainBuildId = null;
            final File mainFile = new File(targetRoot, "exefs/main");
            if (mainFile.isFile()) {
                try (FileInputStream input = new FileInputStream(mainFile)) {
                    // The NSO header is read to 0x48 (72) bytes and bytes 0x40 to 0x47 are kept as
                    // the build ID compared below.
                    final byte[] nso0 = new byte[0x48];
                    input.read(nso0);
                    mainBuildId = ArrayUtils2.copyOfRange(0x40, nso0, 0x48);
                }
            }
            // A missing exefs/main counts as a mismatch, so everything in the game folder is
            // removed, including its romfs folder.
            if (mainBuildId == null || !Arrays.equals(mainBuildId, MAIN_BUILD_ID_100)) {
                // Drop the extracted files of the unsupported version.
                final File[] leftovers = targetRoot.listFiles();
                if (leftovers != null) {
                    for (final File it : leftovers) {
                        FilesKt.deleteRecursively(it);
                    }
                }
                throw new PrepareException(gameName,
                    "This cartridge's base game is not The Legend of Zelda: Echoes of Wisdom 1.0.0.\n" +
                    "This core runs version 1.0.0 only.");
            }
            final String expectedRomfsOverride = new File(targetRoot, "romfs").getAbsolutePath();
            // The RomFS lives outside the game folder, so its absolute path is recorded; any older
            // romfs.override was already deleted by the wipe above.
            if (!CommonUtils.areEqual(romfsDir.getAbsolutePath(), expectedRomfsOverride)) {
                FilesKt.writeText(
                    new File(targetRoot, "romfs.override"),
                    romfsDir.getAbsolutePath(),
                    Charsets.UTF_8
                );
            }

            onProgress.invoke(1f, gameName + " game files ready");
            phase1Ok = true; // the decrypted work tree is only removed once everything succeeded
            return new JSONObject()
                .put("ok", true)
                .put("displayVersion", "1.0.0")
                .put("version", "1.0.0")
                .put("source", "XCI base program (hactool)");
        } finally {
            // On failure the work folder and its secure.complete marker stay, so a retry resumes
            // at phase 2.
            if (phase1Ok) {
                FilesKt.deleteRecursively(workDir);
            }
            // An unfinished RomFS tree is never kept.
            if (partialRomfsDir.exists() && !markerMinor.isFile()) {
                FilesKt.deleteRecursively(partialRomfsDir);
            }
        }
    }

    /** Progress of the secure-partition read: about eight NCA files are saved. */
    private static Unit reportReadProgress(final IntRef count, final Function2 onProgress, final String gameName, final String line) {
        if (StringsKt.startsWith(line, "Saving ", false) && StringsKt.endsWith(line, ".nca", false)) {
            // The clamp keeps a ninth NCA from passing 1; the span 0.1 from 0.01 ends where phase
            // 2 starts at 0.11.
            final float fraction = ++count.element / 8.0F;
            onProgress.invoke(ProgressMath.scale(fraction > 1.0F ? 1.0F : fraction, 0.1F, 0.01F),
                "Reading " + gameName + " from the XCI (first launch only)");
        }
        return Unit.INSTANCE;
    }

    /** Progress of the RomFS extraction, counted in saved files. */
    private static Unit reportExtractProgress(final IntRef count, final Function2 onProgress, final String gameName, final String line) {
        if (StringsKt.startsWith(line, "Saving ", false)) {
            // Every "Saving " line counts, exefs ones too, so the count can pass 10,963 and is
            // clamped; for example 5,000 saved files give about 0.456.
            final float fraction = ++count.element / ROMFS_FILES;
            onProgress.invoke(ProgressMath.scale(fraction > 1.0F ? 1.0F : fraction, 0.87F, 0.11F),
                "Extracting " + gameName + " game files (first launch only): " + count.element);
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs hactool with {@code args}, passing every output line to {@code onLine};
     * a non-zero exit is reported with the last output lines.
     */
    private void run(final File extractor, final List<String> args, final Function1 onLine) throws IOException, PrepareException {
        // Merging stderr puts hactool's error text into the recent lines and leaves only one
        // stream to drain.
        final Process process = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(extractor.getPath()), args))
            .redirectErrorStream(true)
            .start();
        final ArrayDeque<String> recent = new ArrayDeque<>();
        final BufferedReader it = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);
        try {
            for (Iterator iterator = TextStreamsKt.lineSequence(it).iterator(); iterator.hasNext(); ) {
                final String line = (String) iterator.next();
                onLine.invoke(line);
                recent.addLast(line);
                // Only the last six lines are kept for the error report.
                if (recent.size() > 6) recent.removeFirst();
            }
        } catch (Throwable e) {
            // On failure the reader is closed with the first error kept; the exit status is then
            // not read.
            CloseableHelper.closeSuppressed(it, e);
            process.destroy();
            throw e;
        }
        // The whole output is read before waitFor, so hactool cannot stall on a full pipe.
        it.close();

        final int status;
        try {
            status = process.waitFor();
        } catch (InterruptedException e) {
            // The InterruptedException leaves unchecked, since run declares only IOException and
            // PrepareException.
            throw sneakyThrow(e);
        }
        if (status != 0) {
            Log.e(TAG, "hactool exit " + status + ": " + CollectionsKt.joinToString(recent, " | ", "", "", -1, "...", null));
            // The output may be empty when hactool dies before writing anything.
            final String lastLine = recent.peekLast();
            throw new PrepareException("Echoes of Wisdom",
                "Reading the game file failed (hactool exit " + status + ").\n"
                + (lastLine == null ? "" : lastLine));
        }
    }

    /**
     * Home of the extracted RomFS: a fixed folder on the writable /storage volume
     * holding {@code romPath}, otherwise {@code <noVolumeFallback>/romfs}.
     */
    public final File romfsHome(final String romPath, final File noVolumeFallback) {
        // Takes only the first folder under /storage; "/storage/ABCD-1234/games/x.xci" gives
        // "/storage/ABCD-1234".
        final Pattern p = Pattern.compile("^(/storage/[^/]+)/");
        final Matcher matcher = p.matcher(romPath);
        String volume;
        final File volumeFile;
        if (matcher.find() && (volume = matcher.group(1)) != null) {
            volumeFile = new File(volume);
        } else {
            volumeFile = null;
        }
        // A volume that is missing or not writable falls back to the folder passed in.
        if (volumeFile != null && volumeFile.isDirectory() && volumeFile.canWrite()) {
            return new File(volumeFile, "Nebulos-gamedata/01008CF01BAAC000/romfs");
        }
        return new File(noVolumeFallback, "romfs");
    }

    /** Rethrows {@code thrown} without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
