/*
 * Prepares the game's files on first launch by running a bundled command-line extractor in two
 * passes. The first pass unpacks the secure partition of the cartridge image into a temporary
 * folder. The second takes the first two large content archives, in FileSizeComparator order, as
 * base and update and extracts exefs and, unless a finished copy exists, romfs. The romfs goes on
 * the writable /storage volume holding the image when there is one, else under outDir, and a
 * marker file lets later calls skip it. Output lines drive progress callbacks, the main
 * executable's build id is checked, and temp and partial folders are removed after both success
 * and failure.
 */
package com.sytanex.nebulos.core.mp4;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.Result;
import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.sytanex.nebulos.core.las.FileSizeComparator;

import unnamed.AndroidUtils;
import unnamed.ArrayUtils2;
import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.GameDumper;
import unnamed.HashUtil;
import unnamed.PrepareException;
import unnamed.TextCharsets;

/** Reads the game files (romfs/exefs) out of a Metroid Prime 4 XCI with the bundled hactool. */
public final class Mp4XciDump implements GameDumper {
    private Mp4XciDump() {}

    /**
     * Single shared instance; the class keeps no state between calls, since each dump builds its
     * own counters and paths.
     */
    public static final Mp4XciDump INSTANCE = new Mp4XciDump();

    private static final String TAG = "Mp4XciDump";

    /**
     * Used only to print free space in whole GB; integer division truncates, e.g. 40,000,000,000
     * free bytes show as 37.
     */
    private static final long GB = 1024L * 1024 * 1024;

    /**
     * Eight bytes that must equal bytes 64..72 of exefs/main; a different value, or no main file,
     * rejects the update.
     */
    private static final byte[] MAIN_BUILD_ID_110 = {
            (byte) 0x82, 0x75, (byte) 0xFB, (byte) 0xE1, (byte) 0xEC, 0x51, (byte) 0x91, (byte) 0xC2,
    };

    /**
     * Expected count of "Saving " lines in the second pass, used as the progress denominator; it
     * is a float so the division keeps fractions.
     */
    private static final float ROMFS_FILES = 445.0F;

    /**
     * Starts the extractor with its path followed by args, merges stderr into stdout and passes
     * each output line to onLine. The last six lines are kept for error reports, and output is
     * read to the end before waitFor so the child cannot stall on a full pipe.
     */
    private void run(File hactool, List<String> args, Function1 onLine) {
        try {
            Process process = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(hactool.getPath()), args)).redirectErrorStream(true).start();
            ArrayDeque<String> tail = new ArrayDeque<>();
            InputStream inputStream = process.getInputStream();
            inputStream.getClass();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, TextCharsets.DEFAULT), 8192);
            try {
                Iterator<String> iterator = TextStreamsKt.lineSequence(bufferedReader).iterator();
                while (iterator.hasNext()) {
                    String line = iterator.next();
                    onLine.invoke(line);
                    tail.addLast(line);
                    // The seventh line pushes out the oldest, so memory stays bounded on long runs
                    // and error reports show only the final lines.
                    if (tail.size() > 6) {
                        tail.removeFirst();
                    }
                }
            } catch (Throwable err) {
                // If reading or a callback throws, the reader is closed and the child process
                // destroyed before the error propagates, so the extractor does not keep running.
                try {
                    throw err;
                } finally {
                    CloseableHelper.closeFinally(bufferedReader, err);
                    process.destroy();
                }
            }
            bufferedReader.close();
            // Any nonzero exit is fatal; the user message ends with the last retained output line,
            // or nothing if there was no output.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.e(TAG, "hactool exit " + exitCode + ": " + CollectionsKt.joinToString(tail, " | ", "", "", -1, "...", null));
                String lastLine = tail.peekLast();
                throw new PrepareException("Metroid Prime 4",
                        "Reading the game file failed (hactool exit " + exitCode + ").\n" + (lastLine == null ? "" : lastLine));
            }
        } catch (Throwable err) {
            // Rethrows any Throwable, checked or not, without wrapping, so PrepareException and
            // IOException reach the caller unchanged.
            throw sneakyThrow(err);
        }
    }

    /**
     * First-pass callback: only lines that start with "Saving " and end in ".nca" count. The count
     * is divided by 12 and capped at 1, so the 3rd archive gives 0.25 and a 13th stays at 1.0. The
     * 0.3 and 0.01 given to mapProgress line up with this pass starting at 0.01 and the next at
     * 0.31.
     */
    public static Unit reportXciReadProgress(IntRef seen, Function2 progress, String title, String line) {
        line.getClass();
        if (StringsKt.startsWith(line, "Saving ", false)) {
            if (StringsKt.endsWith(line, ".nca", false)) {
                seen.element++;
                float fraction = seen.element / 12.0F;
                if (fraction > 1.0F) {
                    fraction = 1.0F;
                }
                progress.invoke(HashUtil.mapProgress(fraction, 0.3F, 0.01F), "Reading " + title + " from the XCI (first launch only)");
            }
        }
        return Unit.INSTANCE;
    }

    /** Accepts the content NCAs of the secure partition: files over 20 MiB, metadata NCAs excluded. */
    public static boolean isLargeNca(File file) {
        // A .cnmt.nca name also ends in .nca, hence the second check; isFile runs first, so
        // directories never reach the size test.
        return file.isFile() && AndroidUtils.fileNameMatches(file, ".nca", false)
                && !AndroidUtils.fileNameMatches(file, ".cnmt.nca", false)
                && file.length() > 20971520L;
    }

    /**
     * Second-pass callback: every "Saving " line counts, whatever its ending. The fraction is
     * count / ROMFS_FILES capped at 1, so 89 lines give 0.2, and mapProgress gets 0.67 and 0.31 to
     * match the 0.31 start set in dump; the message also shows the running count.
     */
    public static Unit reportExtractionProgress(IntRef extracted, Function2 progress, String title, String line) {
        line.getClass();
        if (StringsKt.startsWith(line, "Saving ", false)) {
            extracted.element++;
            float fraction = extracted.element / ROMFS_FILES;
            if (fraction > 1.0F) {
                fraction = 1.0F;
            }
            progress.invoke(HashUtil.mapProgress(fraction, 0.67F, 0.31F), "Extracting " + title + " game files (first launch only): " + extracted.element);
        }
        return Unit.INSTANCE;
    }

    /**
     * For /storage/ABCD-1234/games/x.xci the volume is /storage/ABCD-1234, and a writable volume
     * gets the romfs in a per-title folder on it. Paths outside /storage, or an unwritable volume,
     * fall back to outDir/romfs. dump puts the .part folder, the marker and the temp folder beside
     * the returned folder.
     */
    public final File romfsHome(String xciPath, File outDir) {
        xciPath.getClass();
        outDir.getClass();
        // Only the first segment after /storage/ is captured, so /storage/emulated/0/x.xci yields
        // /storage/emulated, not the folder below it.
        Pattern pattern = Pattern.compile("^(/storage/[^/]+)/");
        pattern.getClass();
        Matcher matcher = pattern.matcher(xciPath);
        matcher.getClass();
        File volume;
        if (!matcher.find()) {
            volume = null;
        } else {
            String volumePathName = matcher.group(1);
            if (volumePathName == null) {
                volume = null;
            } else {
                volume = new File(volumePathName);
            }
        }
        if (volume != null && volume.isDirectory() && volume.canWrite()) {
            return new File(volume, "Nebulos-gamedata/010019A01E2F2000/romfs");
        }
        return new File(outDir, "romfs");
    }

    /**
     * Returns metadata only after every check passes. When called again with a finished romfs
     * (marker and folder present), the free-space check and romfs extraction are skipped and only
     * exefs is extracted again.
     */
    @Override
    public JSONObject dump(Context context, String xciPath, File outDir, String title, Function2 progress) throws IOException, JSONException, PrepareException {
        File hactool;
        File keys;
        File tmpDir;
        Object availableBytes;
        JSONObject meta;
        try {
            context.getClass();
            xciPath.getClass();
            outDir.getClass();
            title.getClass();
            progress.getClass();
            // The extension is the text after the last dot, lowercased, so "Game.XCI" passes while
            // "game.nsp" is rejected with .nsp in the message; a name with no dot yields an empty
            // extension and is rejected too.
            String lowerCase = StringsKt.substringAfterLast(xciPath, '.', "").toLowerCase(Locale.ROOT);
            lowerCase.getClass();
            if (!lowerCase.equals("xci")) {
                throw new PrepareException(title, title + " must be an XCI (cartridge image) for this core.\nA ." + lowerCase + " file is not supported yet.");
            }
            // The extractor is looked up as libhactool.so in the app's native library directory
            // and later run as a child process by run().
            hactool = new File(context.getApplicationInfo().nativeLibraryDir, "libhactool.so");
            if (!hactool.isFile()) {
                throw new PrepareException(title, "The game-file extractor is missing from this build.");
            }
            // The user's key file is expected under keys/ in the app's external files folder, and
            // the error message names that folder.
            keys = new File(context.getExternalFilesDir(null), "keys/prod.keys");
            if (!keys.isFile()) {
                throw new PrepareException(title, CommonUtils.concat2("Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n", keys.getParent()));
            }
            // The .part folder, the marker and the temp folder all sit beside romfsDir, on the
            // same volume, so the later renameTo stays within one file system.
            File romfsDir = romfsHome(xciPath, outDir);
            File romfsPart = new File(romfsDir.getParentFile(), "romfs.part");
            File romfsMarker = new File(romfsDir.getParentFile(), "romfs.complete");
            // Both the marker file and the folder are required; either one alone means romfs is
            // extracted again.
            boolean romfsReady = romfsMarker.isFile() && romfsDir.isDirectory();
            tmpDir = new File(romfsDir.getParentFile(), ".xci-tmp");
            // Created first so that StatFs and the temp folder below have an existing parent.
            if (romfsDir.getParentFile() != null) {
                romfsDir.getParentFile().mkdirs();
            }
            // The free-space check runs only when romfs still has to be extracted.
            if (!romfsReady) {
                try {
                    File parentFile = romfsDir.getParentFile();
                    parentFile.getClass();
                    availableBytes = new StatFs(parentFile.getPath()).getAvailableBytes();
                } catch (Throwable err) {
                    // A StatFs failure is captured as a Result.Failure instead of being thrown.
                    availableBytes = new Result.Failure(err);
                }
                // An unreadable volume is treated as having unlimited space.
                long free = ((Number) (availableBytes instanceof Result.Failure ? Long.valueOf(Long.MAX_VALUE) : availableBytes)).longValue();
                // 56 GB
                if (free < 60129542144L) {
                    throw new PrepareException(title, "Not enough free space for the first launch.\n" + title + " needs about 56 GB free on the volume holding the game file (about 27 GB are kept afterwards); " + (free / GB) + " GB are free.");
                }
            }
            // Clears leftovers from an interrupted run so the archive listing below sees only this
            // run's output.
            FilesKt.deleteRecursively(tmpDir);
            tmpDir.mkdirs();
            try {
                progress.invoke(0.01F, "Reading " + title + " from the XCI (first launch only)");
                IntRef seen = new IntRef();
                // First pass: -t xci with --securedir writes the secure partition's archives into
                // tmpDir.
                List<String> xciArgs = CollectionsKt.listOf(
                        new String[] { "-k", keys.getPath(), "--disablekeywarns", "-t", "xci", "--securedir=" + tmpDir.getPath(), xciPath });
                run(hactool, xciArgs, line -> reportXciReadProgress(seen, progress, title, (String) line));
                // listFiles returns null if tmpDir cannot be listed, and that case is then treated
                // like an empty result.
                File[] files = tmpDir.listFiles(Mp4XciDump::isLargeNca);
                // Largest first: the base game, then the update.
                List<File> sizes = files != null ? ArraysKt.sortedWith(files, new FileSizeComparator<>()) : null;
                if (sizes == null) {
                    sizes = CollectionsKt.emptyList();
                }
                // No archives means no game data, and exactly one means a base without update;
                // with three or more, only the first two are used.
                if (sizes.isEmpty()) {
                    throw new PrepareException(title, "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
                } else if (sizes.size() < 2) {
                    throw new PrepareException(title, "This XCI has no update.\nThis core runs Metroid Prime 4: Beyond 1.1.0, which needs the update the cartridge image normally carries.");
                } else {
                    // Base and update are chosen purely by position in the sorted list, so the
                    // comparator's order decides which file is which.
                    File base = sizes.get(0);
                    File update = sizes.get(1);
                    // Everything in outDir except romfs and its marker is deleted, since outDir/romfs
                    // may be the completed romfs being reused; the NCAs just read (outDir/.xci-tmp when the
                    // game is not on a /storage volume) are kept for the extraction below.
                    File[] children = outDir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (!Intrinsics.areEqual(child.getName(), "romfs") && !child.equals(tmpDir) && !child.equals(romfsMarker)) {
                                FilesKt.deleteRecursively(child);
                            }
                        }
                    }
                    // outDir/romfs is created even when the real romfs lives on a /storage volume,
                    // so that folder always exists in outDir.
                    new File(outDir, "romfs").mkdirs();
                    // Second pass: -t nca on the update, with --basenca pointing at the base
                    // archive; exefs always goes to outDir/exefs.
                    List<String> args = CollectionsKt.arrayListOf(
                            new String[] { "-k", keys.getPath(), "--disablekeywarns", "-t", "nca", "--basenca=" + base.getPath(), "--exefsdir=" + new File(outDir, "exefs").getPath() });
                    if (!romfsReady) {
                        // A .part folder from an interrupted run is removed first, and romfs is
                        // written into .part so a half-written tree is never mistaken for the
                        // finished one.
                        FilesKt.deleteRecursively(romfsPart);
                        args.add("--romfsdir=" + romfsPart.getPath());
                    }
                    // The update path goes last, as the input file the extractor opens.
                    args.add(update.getPath());
                    IntRef extracted = new IntRef();
                    progress.invoke(0.31F, "Extracting " + title + " game files (first launch only)");
                    run(hactool, args, line -> reportExtractionProgress(extracted, progress, title, (String) line));
                    // The old romfs is removed, then .part is renamed into place, and only then is
                    // the marker written. A crash in between leaves no marker, so the next call
                    // extracts again.
                    if (!romfsReady) {
                        FilesKt.deleteRecursively(romfsDir);
                        if (!romfsPart.renameTo(romfsDir)) {
                            throw new PrepareException(title, "Could not finish the game files (" + romfsPart.getPath() + ").");
                        }
                        FilesKt.writeText(romfsMarker, "1.1.0", Charsets.UTF_8);
                    }
                    // The build id sits at bytes 64..72 of the main executable.
                    byte[] bArr2;
                    // A missing exefs/main leaves the id null, which fails the check below just as
                    // a mismatch does.
                    File mainFile = new File(outDir, "exefs/main");
                    if (!mainFile.isFile()) {
                        bArr2 = null;
                    } else {
                        FileInputStream fileInputStream = new FileInputStream(mainFile);
                        try {
                            byte[] header = new byte[72];
                            fileInputStream.read(header);
                            bArr2 = ArrayUtils2.copyOfRange(64, header, 72);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableHelper.closeFinally(fileInputStream, th);
                            }
                        }
                        fileInputStream.close();
                    }
                    // On a wrong or missing id everything in outDir is deleted, including any
                    // romfs and marker kept there, so the next call starts over; a romfs on a
                    // /storage volume lies outside outDir and stays.
                    if (bArr2 == null || !Arrays.equals(bArr2, MAIN_BUILD_ID_110)) {
                        File[] children2 = outDir.listFiles();
                        if (children2 != null) {
                            int index = 0;
                            int length = children2.length;
                            while (index < length) {
                                File child2 = children2[index];
                                index++;
                                child2.getClass();
                                FilesKt.deleteRecursively(child2);
                            }
                        }
                        throw new PrepareException(title, "This XCI's update is not Metroid Prime 4: Beyond 1.1.0.\nThis core runs version 1.1.0 only.");
                    }
                    // When romfs is not outDir/romfs, its absolute path goes into
                    // outDir/romfs.override. The next call's cleanup deletes that file, and it is
                    // written again here.
                    if (!Intrinsics.areEqual(romfsDir.getAbsolutePath(), new File(outDir, "romfs").getAbsolutePath())) {
                        File overrideFile = new File(outDir, "romfs.override");
                        String romfsPath = romfsDir.getAbsolutePath();
                        romfsPath.getClass();
                        FilesKt.writeText(overrideFile, romfsPath, Charsets.UTF_8);
                    }
                    progress.invoke(1.0F, title + " game files ready");
                    // Version 1.1.0 is reported as a fixed value, because reaching this point
                    // means the build id matched.
                    meta = new JSONObject().put("ok", true)
                            .put("displayVersion", "1.1.0").put("version", "1.1.0").put("source", "XCI base + update (hactool)");
                    meta.getClass();
                }
            } catch (Throwable err3) {
                // On failure the temp folder is removed, plus a leftover .part folder unless the
                // marker exists, and the original error is rethrown.
                FilesKt.deleteRecursively(tmpDir);
                if (!romfsPart.exists() || romfsMarker.isFile()) {
                    romfsPart = null;
                }
                if (romfsPart != null) {
                    FilesKt.deleteRecursively(romfsPart);
                }
                throw err3;
            }
            // Same cleanup on success; after the rename .part no longer exists, so the .part
            // branch finds nothing to delete.
            FilesKt.deleteRecursively(tmpDir);
            if (!romfsPart.exists() || romfsMarker.isFile()) {
                romfsPart = null;
            }
            if (romfsPart != null) {
                FilesKt.deleteRecursively(romfsPart);
            }
            return meta;
        } catch (Throwable err4) {
            throw sneakyThrow(err4);
        }
    }

    /**
     * The cast to the type parameter is unchecked and erased, so the original Throwable is thrown
     * unchanged. The RuntimeException return type only lets callers write throw sneakyThrow(...),
     * and the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T {
        throw (T) err;
    }
}
