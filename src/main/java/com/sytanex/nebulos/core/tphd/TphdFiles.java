/*
 * Provides the directory of loose game files the recompiled game runs from, extracting them from
 * the .wua on first use. gameDir picks a base folder, and ensure returns it at once when the
 * game.complete marker and code/Zelda.rpx are both present. Otherwise ensure runs the bundled
 * extractor as a child process into a game.part staging folder. It turns the extractor's output
 * lines into progress callbacks, checks the result, renames staging into place and writes the
 * marker last.
 */
package com.sytanex.nebulos.core.tphd;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function2;

import unnamed.CommonUtils;
import unnamed.RegexFinder;
import unnamed.TextCharsets;

/**
 * Makes sure the game's files exist and produces the directory the recompiled game
 * launches on. The files are extracted once from the .wua, in a child process running
 * the bundled extractor, and a game.complete marker next to them records success.
 */
public final class TphdFiles {

    private static final String TAG = "TphdFiles";

    /**
     * 2^30 bytes, used for the space threshold and to report free space in whole GB by integer
     * division, so 3.7 GB free is shown as 3.
     */
    private static final long BYTES_PER_GB = 1024L * 1024L * 1024L;

    /** Free space required before the first extraction. */
    private static final long NEEDED_BYTES = 6L * BYTES_PER_GB;

    public static final TphdFiles INSTANCE = new TphdFiles();

    private TphdFiles() {}

    /** Thrown with a message for the user when the game files can not be provided. */
    public static final class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    /** The game dir a given .wua resolves to: on the ROM's storage volume when it is writable, else in app storage. */
    public final File gameDir(Context context, String romPath) {
        File root = null;
        // Captures the first two path components, e.g. "/storage/emulated/0/tp.wua" gives
        // "/storage/emulated"; paths outside /storage fall through to app storage.
        Matcher matcher = Pattern.compile("^(/storage/[^/]+)/").matcher(romPath);
        MatchResult match = RegexFinder.find(matcher, 0, romPath);
        if (match != null) {
            String volume = match.getGroupValues().get(1);
            File candidate = volume != null ? new File(volume) : null;
            // The volume is used only when it exists as a writable directory, so read-only cards
            // also fall back to app storage.
            if (candidate != null && candidate.isDirectory() && candidate.canWrite()) root = candidate;
        }
        File base;
        if (root != null) {
            base = new File(root, "Nebulos-gamedata");
        } else {
            // getExternalFilesDir can return null when shared storage is unavailable, hence the
            // internal files dir as a last resort.
            File external = context.getExternalFilesDir(null);
            base = new File(external != null ? external : context.getFilesDir(), "tphd-gamedata");
        }
        // The marker and staging folder that ensure creates sit in the parent of this dir, one
        // level per title id.
        return new File(base, TphdCore.TITLE_ID + "/game");
    }

        /** The dir holding the extracted-loose game files; extracting on first run. */
    public final File ensure(Context context, String romPath, String precached, Function2<Float, String, Unit> onProgress) {
        try {
            // A precached dir is taken as given and is never extracted into.
            File gameDir = precached != null ? new File(precached) : gameDir(context, romPath);
            File marker = new File(gameDir.getParentFile(), "game.complete");
            // A marker alone is not enough: if the executable was deleted afterwards, the files
            // are extracted again.
            if (marker.isFile() && new File(gameDir, "code/Zelda.rpx").isFile()) return gameDir;

            if (precached != null) throw new Failure(CommonUtils.concat3("The game's files are not complete:\n", gameDir.getPath(), "\nCopy them again from the computer."));
            File wua = new File(romPath);
            if (!wua.isFile()) throw new Failure("The game file was not found:\n".concat(romPath));
            File extractor = new File(context.getApplicationInfo().nativeLibraryDir, "libtphd_extract.so");
            if (!extractor.isFile()) throw new Failure("The game-file extractor is missing from this build.");

            File destDir = gameDir.getParentFile();
            destDir.mkdirs();
            File staging = new File(destDir, "game.part");
            // Leftovers of an interrupted run are cleared, and the marker is removed before
            // extraction starts, so a failed run never looks complete.
            FilesKt.deleteRecursively(staging);
            FilesKt.deleteRecursively(gameDir);
            marker.delete();
            long free;
            try {
                free = new StatFs(destDir.getPath()).getAvailableBytes();
            } catch (Throwable e) {
                // If free space cannot be queried, the space check is skipped.
                free = Long.MAX_VALUE;
            }
            if (free < NEEDED_BYTES) throw new Failure("Not enough free space for the first launch.\nThe game needs about 5 GB on the card that holds the ROM; " + (free / BYTES_PER_GB) + " GB are free.");

            // stderr is merged into stdout so one reader drains both streams and error text also
            // reaches the tail kept for the failure message.
            Process process = new ProcessBuilder(extractor.getPath(), "--title", TphdCore.TITLE_ID, "--progress", "extract", wua.getPath(), staging.getPath()).redirectErrorStream(true).start();
            ArrayDeque<String> tail = new ArrayDeque<>();
            String phase = "Checking the game file";
            try (BufferedReader stream = new BufferedReader(new InputStreamReader(process.getInputStream(), TextCharsets.UTF_8), 8192)) {
                Iterator<?> lines = TextStreamsKt.lineSequence(stream).iterator();
                while (lines.hasNext()) {
                    String line = (String) lines.next();
                    // "phase extract" switches the label; "progress <done> <total>" with exactly
                    // three tokens reports e.g. "progress 512 2048" as 0.25 and "25%". A
                    // non-numeric or zero total gives 0.
                    List<?> tokens = StringsKt.split(line, new char[]{' '}, false, 0);
                    if (Intrinsics.areEqual(tokens.get(0), "phase")) {
                        phase = Intrinsics.areEqual(CollectionsKt.getOrNull(tokens, 1), "extract") ? "Unpacking the game" : "Checking the game file";
                    } else if (Intrinsics.areEqual(tokens.get(0), "progress") && tokens.size() == 3) {
                        Double totalValue = StringsKt.toDoubleOrNull((String) tokens.get(2));
                        double total = totalValue != null ? totalValue : 0.0;
                        float fraction;
                        if (total > 0.0) {
                            Double doneValue = StringsKt.toDoubleOrNull((String) tokens.get(1));
                            fraction = (float) ((doneValue != null ? doneValue : 0.0) / total);
                        } else {
                            fraction = 0.0F;
                        }
                        onProgress.invoke(fraction, phase + " (first launch only): " + ((int) (fraction * 100.0F)) + "%");
                    } else {
                        // Any other line is logged and kept for the error message.
                        Log.i(TAG, line);
                        tail.addLast(line);
                        // Only the last six such lines are kept.
                        if (tail.size() > 6) tail.removeFirst();
                    }
                }
            } catch (Throwable e) {
                // If reading fails, the child is killed before the error propagates.
                process.destroy();
                throw e;
            }
            // The exit code is read only after the output is exhausted.
            int exit = process.waitFor();
            if (exit != 0) {
                FilesKt.deleteRecursively(staging);
                String lastLine = tail.lastOrNull();
                throw new Failure("Unpacking the game failed (code " + exit + ").\n" + (lastLine == null ? "" : lastLine));
            }
            if (!new File(staging, "code/Zelda.rpx").isFile()) {
                FilesKt.deleteRecursively(staging);
                throw new Failure("The game file holds no Twilight Princess HD program.");
            }
            // Staging shares its parent with gameDir, so putting the game in place is a rename
            // inside one folder; the marker is written only after it succeeds.
            if (!staging.renameTo(gameDir)) throw new Failure(CommonUtils.concat3("The unpacked game could not be put in place (", staging.getPath(), ")."));
            FilesKt.writeText(marker, TphdCore.TITLE_ID, Charsets.UTF_8);
            return gameDir;
        } catch (Throwable e) {
            // Failure and checked I/O or interrupt exceptions leave ensure unchanged and
            // undeclared, so callers must catch Throwable or Exception to see them.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
