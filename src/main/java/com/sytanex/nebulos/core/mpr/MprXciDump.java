/*
 * Prepares the game for its first launch by running the bundled hactool twice. The first run
 * unpacks the cartridge image's secure partition into a scratch folder. The second run takes the
 * largest NCA found there and writes exefs/main and exefs/sdk into the game directory, and also
 * the RomFS when no finished tree exists. dump checks the extension, the extractor, the key file
 * and free space, then sends each run through run, which streams output lines to onXciLine or
 * onNcaLine for progress. The RomFS is built in romfs.part beside the home that romfsHome picks,
 * renamed into place, then marked by romfs.complete.
 */
package com.sytanex.nebulos.core.mpr;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.sytanex.nebulos.core.las.FileSizeComparator;

import unnamed.AndroidUtils;
import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.GameDumper;
import unnamed.PrepareException;
import unnamed.ProgressMath;
import unnamed.TextCharsets;

/**
 * Extracts the program (exefs/main, exefs/sdk) and the RomFS of Metroid Prime Remastered
 * from an XCI cartridge image with the bundled hactool, using the user's own prod.keys.
 */
public final class MprXciDump implements GameDumper {
    /**
     * 2^30 bytes, used for the 16 GB free-space floor and to print free space in whole GB.
     */
    private static final long GB = 1073741824L;
    /**
     * Byte count at which RomFS progress reaches 1; larger trees stay capped there.
     */
    private static final float ROMFS_BYTES = 7E09F;
    private static final String TAG = "MprXciDump";
    public static final MprXciDump INSTANCE = new MprXciDump();

    private MprXciDump() {}

    /** Progress while hactool copies the NCAs out of the XCI. */
    private static Unit onXciLine(IntRef savedNcas, Function2 progress, String gameTitle, String line) {
        if (StringsKt.startsWith(line, "Saving ", false) && StringsKt.endsWith(line, ".nca", false)) {
            // Assumes about 12 NCAs. The 6th saved NCA gives 0.5, and a 13th or later is held at
            // 1.
            float fraction = ++savedNcas.element / 12.0F;
            progress.invoke(ProgressMath.multiplyAdd(fraction > 1.0F ? 1.0F : fraction, 0.3F, 0.01F),
                    "Reading " + gameTitle + " from the XCI (first launch only)");
        }
        return Unit.INSTANCE;
    }

    /** Program NCA candidates: real NCAs larger than 20 MB, metadata excluded. */
    private static boolean isLargeNcaFile(File file) {
        // 20971520 bytes is 20 × 1024 × 1024. Smaller NCAs are dropped before the size sort, so
        // dump can take the first candidate.
        return file.isFile() && AndroidUtils.fileNameMatches(file, ".nca", false) && !AndroidUtils.fileNameMatches(file, ".cnmt.nca", false)
                && file.length() > 20971520L;
    }

    /** Progress while hactool extracts the RomFS, measured by the bytes written so far. */
    private static Unit onNcaLine(IntRef savedFiles, Function2 progress, File romfsPart, String gameTitle, String line) {
        if (StringsKt.startsWith(line, "Saving ", false)) {
            savedFiles.element++;
            // Every "Saving " line walks the whole romfs.part tree again and sums the file sizes,
            // so each update costs more as more files are written.
            Sequence files = SequencesKt.filter(FilesKt.walk(romfsPart, FileWalkDirection.TOP_DOWN), file -> isRegularFile((File) file));
            Iterator iterator = files.iterator();
            long total = 0L;
            while (iterator.hasNext()) {
                total += ((File) iterator.next()).length();
            }
            // A long divided by a float gives a float: 3.5e9 bytes written yields 0.5, and
            // anything past 7e9 is capped at 1.
            float fraction = total / ROMFS_BYTES;
            progress.invoke(ProgressMath.multiplyAdd(0.67F, fraction > 1.0F ? 1.0F : fraction, 0.31F),
                    "Extracting " + gameTitle + " game files (first launch only): " + savedFiles.element);
        }
        return Unit.INSTANCE;
    }

    private static boolean isRegularFile(File file) {
        return file.isFile();
    }

    /** Runs hactool with the given arguments, feeding each output line to {@code onLine}. */
    private void run(File hactool, List<String> args, Function1 onLine) {
        try {
            // Merging stderr into stdout means error text reaches onLine and the tail, and only
            // one pipe has to be drained.
            Process process = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(hactool.getPath()), args))
                    .redirectErrorStream(true).start();
            // The last few output lines are kept for the error message.
            ArrayDeque<String> tail = new ArrayDeque<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), TextCharsets.UTF_8), 8192);
            try {
                for (Iterator iterator = TextStreamsKt.lineSequence(reader).iterator(); iterator.hasNext();) {
                    String line = (String) iterator.next();
                    onLine.invoke(line);
                    tail.addLast(line);
                    if (tail.size() > 6) {
                        tail.removeFirst();
                    }
                }
            } catch (Throwable e) {
                // On a read or callback failure, the reader is closed with the original error kept
                // primary and the process is killed before rethrowing.
                CloseableHelper.closeFinally(reader, e);
                process.destroy();
                throw e;
            }
            reader.close();
            // Waiting only after the output is fully read keeps hactool from stalling on a full
            // pipe.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.e(TAG, "hactool exit " + exitCode + ": " + CollectionsKt.joinToString(tail, " | ", "", "", -1, "...", null));
                String lastLine = tail.peekLast();
                // Only the last output line goes into the user-facing message; the whole six-line
                // tail goes to the log.
                throw new PrepareException("Metroid Prime Remastered",
                        "Reading the game file failed (hactool exit " + exitCode + ").\n"
                        + (lastLine == null ? "" : lastLine));
            }
        } catch (Throwable e) {
            // PrepareException, IOException and InterruptedException all pass through rethrow
            // unchanged, which lets checked exceptions escape without a throws clause.
            throw rethrow(e);
        }
    }

    @Override
    public JSONObject dump(Context context, String gamePath, File gameDir, String gameTitle, Function2 progress)
            throws JSONException, PrepareException {
        // Lower-cases the text after the last dot: "Game.XCI" gives "xci", and a path with no dot
        // gives "", which fails the check.
        String extension = StringsKt.substringAfterLast(gamePath, '.', "").toLowerCase(Locale.ROOT);
        if (!extension.equals("xci")) {
            throw new PrepareException(gameTitle, gameTitle + " must be an XCI (cartridge image) for this core.\nA ." + extension + " file is not supported yet.");
        }
        File hactoolPath = new File(context.getApplicationInfo().nativeLibraryDir, "libhactool.so");
        if (!hactoolPath.isFile()) {
            throw new PrepareException(gameTitle, "The game-file extractor is missing from this build.");
        }
        File keyFile = new File(context.getExternalFilesDir(null), "keys/prod.keys");
        if (!keyFile.isFile()) {
            throw new PrepareException(gameTitle, CommonUtils.concat(
                    "Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n",
                    keyFile.getParent()));
        }
        // The RomFS is extracted into romfs.part and renamed into place; romfs.complete marks a finished tree.
        File romfsFinal = romfsHome(gamePath, gameDir);
        File romfsPart = new File(romfsFinal.getParentFile(), "romfs.part");
        File romfsComplete = new File(romfsFinal.getParentFile(), "romfs.complete");
        // Reuse needs both the marker and the directory. A marker without the tree, or a tree
        // without the marker, forces a fresh extraction.
        boolean haveRomfs = romfsComplete.isFile() && romfsFinal.isDirectory();
        // Scratch folder beside the RomFS home. When that home is gameDir/romfs, it sits inside
        // gameDir, which is why the cleanup below skips it.
        File tmpOut = new File(romfsFinal.getParentFile(), ".xci-tmp");

        File romfsParent = romfsFinal.getParentFile();
        if (romfsParent != null) {
            romfsParent.mkdirs();
        }
        // Check the free space before a first extraction; an unreadable volume counts as unlimited.
        if (!haveRomfs) {
            long freeBytes;
            try {
                freeBytes = new StatFs(romfsFinal.getParentFile().getPath()).getAvailableBytes();
            } catch (Throwable e) {
                freeBytes = Long.MAX_VALUE;
            }
            // The floor is 16 × 2^30 = 17179869184 bytes. The message uses integer division, so
            // 12.9 GB free is shown as 12.
            if (freeBytes < 16L * GB) {
                throw new PrepareException(gameTitle, "Not enough free space for the first launch.\n" + gameTitle
                        + " needs about 16 GB free on the volume holding the game file (about 8 GB are kept afterwards); "
                        + freeBytes / GB + " GB are free.");
            }
        }
        FilesKt.deleteRecursively(tmpOut);
        tmpOut.mkdirs();
        try {
            // hactool -t xci: the secure partition's NCAs go to the scratch folder.
            progress.invoke(0.01F, "Reading " + gameTitle + " from the XCI (first launch only)");
            IntRef savedNcas = new IntRef();
            run(hactoolPath, CollectionsKt.listOf(new String[]{"-k", keyFile.getPath(), "--disablekeywarns", "-t", "xci",
                    "--securedir=" + tmpOut.getPath(), gamePath}),
                    line -> onXciLine(savedNcas, progress, gameTitle, (String) line));
            // The largest NCA is the program.
            File[] ncaFiles = tmpOut.listFiles(file -> isLargeNcaFile(file));
            List candidates;
            if (ncaFiles != null) {
                candidates = ArraysKt.sortedWith(ncaFiles, new FileSizeComparator<>());
            } else {
                candidates = null;
            }
            if (candidates == null) {
                candidates = CollectionsKt.emptyList();
            }
            if (candidates.isEmpty()) {
                throw new PrepareException(gameTitle,
                        "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
            }
            // The first element after the sort is taken as the program, so the comparator's order
            // decides which NCA is extracted.
            File mainNca = (File) candidates.get(0);
            File[] children = gameDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Removes everything in gameDir except romfs, the scratch folder and a
                    // still-valid marker, so the exefs check below sees only files written by this
                    // run. A stale romfs.override goes too and is rewritten later if needed.
                    if (!Intrinsics.areEqual(child.getName(), "romfs") && !child.equals(tmpOut)
                            && !(haveRomfs && child.equals(romfsComplete))) {
                        FilesKt.deleteRecursively(child);
                    }
                }
            }
            new File(gameDir, "romfs").mkdirs();
            ArrayList args = CollectionsKt.arrayListOf(new String[]{"-k", keyFile.getPath(), "--disablekeywarns", "-t", "nca",
                    "--exefsdir=" + new File(gameDir, "exefs").getPath()});
            // With a finished RomFS, only exefs is extracted and the long RomFS step is skipped.
            if (!haveRomfs) {
                FilesKt.deleteRecursively(romfsPart);
                args.add("--romfsdir=" + romfsPart.getPath());
            }
            args.add(mainNca.getPath());
            IntRef savedFiles = new IntRef();
            progress.invoke(0.31F, "Extracting " + gameTitle + " game files (first launch only)");
            run(hactoolPath, args, line -> onNcaLine(savedFiles, progress, romfsPart, gameTitle, (String) line));
            if (!haveRomfs) {
                FilesKt.deleteRecursively(romfsFinal);
                // romfs.part shares romfsFinal's parent, so this is a rename within one volume,
                // not a copy.
                if (!romfsPart.renameTo(romfsFinal)) {
                    throw new PrepareException(gameTitle, "Could not finish the game files (" + romfsPart.getPath() + ").");
                }
                // The marker is written only after the rename, so a crash before this point leaves
                // no marker and the next dump extracts again.
                FilesKt.writeText(romfsComplete, "1.0.0", Charsets.UTF_8);
            }
            // Both files must exist even when hactool exited 0; the cleanup above makes sure they
            // come from this run.
            if (!new File(gameDir, "exefs/main").isFile() || !new File(gameDir, "exefs/sdk").isFile()) {
                throw new PrepareException(gameTitle, "The game file's program could not be read.");
            }
            // A RomFS outside the game directory is pointed to by romfs.override.
            if (!Intrinsics.areEqual(romfsFinal.getAbsolutePath(), new File(gameDir, "romfs").getAbsolutePath())) {
                // Stores the absolute RomFS path in gameDir when the tree lives on the storage
                // volume instead.
                FilesKt.writeText(new File(gameDir, "romfs.override"), romfsFinal.getAbsolutePath(), Charsets.UTF_8);
            }
            progress.invoke(1.0F, gameTitle + " game files ready");
            return new JSONObject()
                    .put("ok", true)
                    .put("displayVersion", "1.0.0")
                    .put("version", "1.0.0")
                    .put("source", "XCI base (hactool)");
        } finally {
            FilesKt.deleteRecursively(tmpOut);
            // An unfinished extraction leaves no partial RomFS behind.
            if (romfsPart.exists() && !romfsComplete.isFile()) {
                FilesKt.deleteRecursively(romfsPart);
            }
        }
    }

    /**
     * Where the RomFS goes: a game-data folder on the storage volume that holds the game file
     * when that volume is writable, otherwise the game directory.
     */
    public final File romfsHome(String gamePath, File gameDir) {
        // The volume is the first segment after /storage. "/storage/ABCD-1234/games/x.xci" gives
        // "/storage/ABCD-1234", "/storage/emulated/0/x.xci" gives "/storage/emulated", and a path
        // outside /storage gives no volume.
        Pattern pattern = Pattern.compile("^(/storage/[^/]+)/");
        Matcher matcher = pattern.matcher(gamePath);
        String volumePath;
        File volume;
        if (matcher.find() && (volumePath = matcher.group(1)) != null) {
            volume = new File(volumePath);
        } else {
            volume = null;
        }
        // Falls back to gameDir/romfs when no volume matched or it is missing or not writable. The
        // folder name repeats TITLE_ID.
        if (volume != null && volume.isDirectory() && volume.canWrite()) {
            return new File(volume, "Nebulos-gamedata/010012101468C000/romfs");
        }
        return new File(gameDir, "romfs");
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original throwable is thrown as it is.
        // The return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
