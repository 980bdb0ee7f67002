/*
 * Turns a cartridge image into the exefs and romfs folders the runtime loads, by running the
 * bundled hactool binary twice with the user's own prod.keys. The first run unpacks the image's
 * secure partition into a temporary folder beside outDir. Content NCAs over 20 MiB are then sorted
 * by size, and the second run extracts the second-largest layered over the largest into outDir.
 * Progress goes to onProgress in bands: 0.02 to 0.32 while NCAs are saved, 0.32 to 0.98 while
 * files are extracted, then 1. Problems the user can act on surface as PrepareException, and the
 * temporary folder is removed whatever the outcome.
 */
package com.sytanex.nebulos.core.sm3dw;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GameDumper;
import unnamed.PrepareException;

/**
 * XCI to exefs/romfs with hactool and the user's own prod.keys: the two largest content NCAs are
 * the base game and the 1.1.0 update the cartridge image carries, and the update is layered over
 * the base (--basenca).
 */
public final class Sm3dwXciDump implements GameDumper {
    private static final String TAG = "Sm3dwXciDump";
    /** About how many files the romfs holds; it only drives the progress bar. */
    private static final float ROMFS_FILES = 15000.0f;

    /**
     * Single shared instance; the private constructor below keeps callers from making others.
     */
    public static final Sm3dwXciDump INSTANCE = new Sm3dwXciDump();

    private Sm3dwXciDump() {
    }

    /**
     * Returns a small JSON summary on success; every check that fails throws before outDir is
     * touched, except the final program check.
     */
    @Override
    public JSONObject dump(Context context, String sourcePath, File outDir, String title, Function2<Float, String, Unit> onProgress)
            throws IOException, JSONException, PrepareException {
        // The check ignores case, so "/roms/game.XCI" yields "xci" and passes; a path with no dot
        // yields "", and the message then reads "A . file".
        String ext = StringsKt.substringAfterLast(sourcePath, '.', "").toLowerCase(Locale.ROOT);
        if (!ext.equals("xci")) {
            throw new PrepareException(title, title + " must be an XCI (cartridge image) for this core.\nA ." + ext + " file is not supported yet.");
        }
        // hactool is looked up in the app's native library folder under a lib*.so name and is run
        // as a separate process below, not loaded.
        File hactool = new File(context.getApplicationInfo().nativeLibraryDir, "libhactool.so");
        if (!hactool.isFile()) {
            throw new PrepareException(title, "The game-file extractor is missing from this build.");
        }
        File keys = new File(context.getExternalFilesDir(null), "keys/prod.keys");
        if (!keys.isFile()) {
            // keys.getParent() in the message shows the user the exact folder to put the file in.
            throw new PrepareException(title, "Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n" + keys.getParent());
        }
        // Beside outDir, so wiping outDir cannot remove it mid-run; emptied first to drop leftovers.
        File tmp = new File(outDir.getParentFile(), ".sm3dw-xci-tmp");
        // Emptied before use, because leftover NCAs from an earlier failed run would otherwise be
        // picked up by the listing below.
        FilesKt.deleteRecursively(tmp);
        tmp.mkdirs();
        try {
            String reading = "Reading " + title + " from the XCI (first launch only)";
            onProgress.invoke(0.02f, reading);
            // A one-element array lets the lambda count, since lambdas capture only effectively
            // final locals; the 6th "Saving ….nca" line gives 0.02 + 0.5 × 0.30 = 0.17, and from
            // the 12th on it stays at 0.32.
            int[] ncaLines = {0};
            // First pass: "-t xci" with --securedir writes the image's NCAs into tmp, and
            // --disablekeywarns keeps key warnings out of the output lines that run() keeps.
            run(hactool, Arrays.asList("-k", keys.getPath(), "--disablekeywarns", "-t", "xci", "--securedir=" + tmp.getPath(), sourcePath), line -> {
                if (line.startsWith("Saving ") && line.endsWith(".nca")) {
                    onProgress.invoke(0.02f + Math.min(1f, ++ncaLines[0] / 12.0f) * 0.30f, reading);
                }
                return Unit.INSTANCE;
            });
            // Content NCAs over 20 MiB, largest first: the base game, then the update.
            File[] found = tmp.listFiles(f -> f.isFile() && f.getName().endsWith(".nca") && !f.getName().endsWith(".cnmt.nca") && f.length() > 20971520L);
            // listFiles returns null when tmp cannot be listed; that is treated as no files, so
            // the empty check below reports it.
            List<File> ncas = new ArrayList<>(Arrays.asList(found == null ? new File[0] : found));
            // Descending by length, so index 0 is the largest file and index 1 the next.
            ncas.sort((a, b) -> Long.compare(b.length(), a.length()));
            if (ncas.isEmpty()) {
                throw new PrepareException(title, "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
            }
            // Exactly one large NCA means the image holds the base game only.
            if (ncas.size() < 2) {
                throw new PrepareException(title, "This XCI has no update.\nThis core runs " + title + " 1.1.0, which needs the update the cartridge image normally carries.");
            }
            // outDir is wiped only once the image has passed the checks above, so a rejected image
            // leaves an earlier extraction in place.
            FilesKt.deleteRecursively(outDir);
            outDir.mkdirs();
            String extracting = "Extracting " + title + " game files (first launch only)";
            onProgress.invoke(0.32f, extracting);
            int[] saved = {0};
            // Second pass: "-t nca" on the second-largest NCA with --basenca set to the largest,
            // writing exefs and romfs under outDir.
            run(hactool, Arrays.asList("-k", keys.getPath(), "--disablekeywarns", "-t", "nca", "--basenca=" + ncas.get(0).getPath(),
                    "--exefsdir=" + new File(outDir, "exefs").getPath(), "--romfsdir=" + new File(outDir, "romfs").getPath(),
                    ncas.get(1).getPath()), line -> {
                if (line.startsWith("Saving ")) {
                    // Each "Saving " line counts as one file; 7,500 lines give 0.32 + 0.5 × 0.66 =
                    // 0.65, and past 15,000 the bar holds at 0.98 while the count in the label
                    // keeps rising.
                    onProgress.invoke(0.32f + Math.min(1f, ++saved[0] / ROMFS_FILES) * 0.66f, extracting + ": " + saved[0]);
                }
                return Unit.INSTANCE;
            });
            // exefs/main is the program; without it outDir is removed so the half-finished result
            // is not taken for a ready one.
            if (!new File(outDir, "exefs/main").isFile()) {
                FilesKt.deleteRecursively(outDir);
                throw new PrepareException(title, "The XCI's update held no program.\nThis core runs version 1.1.0 only.");
            }
            onProgress.invoke(1f, title + " game files ready");
            return new JSONObject().put("ok", true).put("displayVersion", "1.1.0").put("version", "1.1.0")
                    .put("source", "XCI base + update (hactool)");
        } finally {
            // Runs on success and on every exception, including PrepareException, so the temporary
            // NCAs never stay on disk.
            FilesKt.deleteRecursively(tmp);
        }
    }

    /** Runs hactool with stderr merged; a nonzero exit reports the last of the kept six lines. */
    private void run(File hactool, List<String> args, Function1<String, Unit> onLine) throws IOException, PrepareException {
        // The binary path followed by its arguments, passed without a shell, so each path stays
        // one argument even with spaces in it.
        List<String> command = new ArrayList<>();
        command.add(hactool.getPath());
        command.addAll(args);
        // stderr is merged into stdout, so one reader sees all output and the process cannot stall
        // on an unread error pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Keeps only the last six lines, for the log and the error message.
        ArrayDeque<String> tail = new ArrayDeque<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8), 8192)) {
            // Reads to end of stream before waitFor, so the output is drained while hactool runs.
            for (String line; (line = r.readLine()) != null; ) {
                onLine.invoke(line);
                tail.addLast(line);
                if (tail.size() > 6) tail.removeFirst();
            }
        } catch (Throwable e) {
            // Any failure while reading, including one thrown by onLine, kills the process so it
            // does not outlive the call, then rethrows it unchanged.
            p.destroy();
            throw e;
        }
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            // An interrupted wait also kills the process and is reported as an IOException.
            throw new IOException(e);
        }
        if (code != 0) {
            // The log gets all six kept lines joined by " | "; the user message below carries only
            // the last one, or nothing when there was no output.
            Log.e(TAG, "hactool exit " + code + ": " + String.join(" | ", tail));
            String last = tail.peekLast();
            throw new PrepareException("Super Mario 3D World + Bowser's Fury", "Reading the game file failed (hactool exit " + code + ").\n" + (last == null ? "" : last));
        }
    }
}
