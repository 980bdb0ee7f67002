package com.sytanex.nebulos.core.smo;

import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import kotlin.collections.ArraysKt;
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
import unnamed.CommonUtils;
import unnamed.GameDumper;
import unnamed.HashUtil;
import unnamed.PrepareException;

/**
 * Turns a Super Mario Odyssey XCI into the loose exefs/ and romfs/ files of
 * its base program, using the bundled hactool and the user's own `prod.keys`.
 *
 * Only the 1.0.0 base program is accepted.
 */
public final class SmoXciDump implements GameDumper {

    private static final String TAG = "SmoXciDump";

    /** The 8 bytes at offset 0x40 of the 1.0.0 base program's `exefs/main`,
     *  the only build this core accepts. */
    private static final byte[] MAIN_BUILD_ID_100 = new byte[]{
            60, -95, 45, -6, -81, -100, -126, -38
    };

    public static final SmoXciDump INSTANCE = new SmoXciDump();

    private SmoXciDump() {}

    @Override
    public JSONObject dump(Context context,
                                  String targetPath,
                                  File dumpDir,
                                  String title,
                                  Function2 progress) throws IOException, JSONException, PrepareException {
        // This is the text after the last dot, lower-cased with Locale.ROOT so "XCI" passes. A
        // path without a dot gives an empty extension and is rejected.
        String ext = StringsKt.substringAfterLast(targetPath, '.', "").toLowerCase(Locale.ROOT);
        if (!ext.equals("xci")) {
            throw new PrepareException(title, title + " must be an XCI (cartridge image) for this core.\nA ." + ext + " file is not supported yet.");
        }
        // hactool ships as a native library, so it is run from the native lib dir
        File hactool = new File(context.getApplicationInfo().nativeLibraryDir,
                "libhactool.so");
        if (!hactool.isFile()) {
            throw new PrepareException(title, "The game-file extractor is missing from this build.");
        }
        // the user's own prod.keys
        File keys = new File(context.getExternalFilesDir(null), "keys/prod.keys");
        if (!keys.isFile()) {
            throw new PrepareException(title, CommonUtils.concat2("Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n", keys.getParent()));
        }

        // The temp dir sits next to dumpDir and is wiped first, so leftovers from an interrupted
        // run can't be taken for this XCI's NCAs.
        File tmp = new File(dumpDir.getParentFile(), ".smo-xci-tmp");
        FilesKt.deleteRecursively(tmp);
        tmp.mkdirs();
        try {
            progress.invoke(0.02f, "Reading " + title + " from the XCI (first launch only)");
            // 1) open the XCI's secure partition: the game files become NCA
            //    containers in tmp/
            final IntRef ncas = new IntRef();
            run(hactool, ArraysKt.toList(new String[]{
                    "-k", keys.getPath(), "--disablekeywarns", "-t", "xci",
                    "--securedir=" + tmp.getPath(), targetPath}),
                    line -> reportNcaProgress(ncas, progress, title, (String) line));

            // 2) the base program is the largest NCA
            File base = null;
            // listFiles gives null if tmp can't be listed. That case and an empty list both end in
            // the "no game data" error.
            File[] ncaFiles = tmp.listFiles(f -> isNcaFile(f));
            if (ncaFiles != null && ncaFiles.length > 0) {
                base = ncaFiles[0];
                long largest = base.length();
                // Ties keep the earlier file, and listFiles order is not defined.
                for (int i = 1; i < ncaFiles.length; i++) {
                    long length = ncaFiles[i].length();
                    if (largest < length) {
                        base = ncaFiles[i];
                        largest = length;
                    }
                }
            }
            if (base == null) {
                throw new PrepareException(title, "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
            }

            // 3) extract the base NCA: exefs/ (the code) + romfs/ (the assets)
            FilesKt.deleteRecursively(dumpDir);
            // dumpDir was just wiped so files from an earlier dump can't mix with this one.
            dumpDir.mkdirs();
            final IntRef files = new IntRef();
            run(hactool, ArraysKt.toList(new String[]{
                    "-k", keys.getPath(), "--disablekeywarns", "-t", "nca",
                    "--exefsdir=" + new File(dumpDir, "exefs").getPath(),
                    "--romfsdir=" + new File(dumpDir, "romfs").getPath(),
                    base.getPath()}),
                    line -> reportExtractProgress(files, progress, title, (String) line));

            // 4) only the 1.0.0 build is accepted
            byte[] id = null;
            File main = new File(dumpDir, "exefs/main");
            if (main.isFile()) {
                // Reads 0x48 (72) bytes so the 8-byte id at 0x40..0x47 is included.
                byte[] header = new byte[0x48];
                try (FileInputStream in = new FileInputStream(main)) {
                    in.read(header);
                }
                id = ArrayUtils2.copyRange(0x40, header, 0x48);
            }
            // A missing exefs/main is treated like a wrong build.
            if (id == null || !Arrays.equals(id, MAIN_BUILD_ID_100)) {
                FilesKt.deleteRecursively(dumpDir); // never leave an unusable half-dump
                throw new PrepareException(title, "This cartridge's base game is not Super Mario Odyssey 1.0.0.\nThis core runs version 1.0.0 only.");
            }
            progress.invoke(1.0f, title + " game files ready");
            return new JSONObject()
                    .put("ok", true)
                    .put("displayVersion", "1.0.0")
                    .put("version", "1.0.0")
                    .put("source", "XCI base program (hactool)");
        } finally {
            // Runs on success and on every failure.
            FilesKt.deleteRecursively(tmp); // secure dir: raw NCA copies of the game card
        }
    }

    /** Run hactool, streaming each output line to onLine; a non-zero exit
     *  raises a PrepareException. */
    private void run(File exe, List<String> args,
                     Function1 onLine) throws PrepareException {
        try {
            // stderr is merged into stdout so one reader drains both and hactool can't stall on a
            // full error pipe. Error lines also reach onLine and the kept tail.
            Process p = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(exe.getPath()), args))
                    .redirectErrorStream(true).start();
            ArrayDeque<String> recent = new ArrayDeque<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), Charsets.UTF_8), 8192)) {
                for (Iterator iterator = TextStreamsKt.lineSequence(reader).iterator(); iterator.hasNext();) {
                    String line = (String) iterator.next();
                    onLine.invoke(line);
                    recent.addLast(line);
                    // Only the last 6 lines are kept, for the failure message.
                    if (recent.size() > 6) {
                        recent.removeFirst();
                    }
                }
            } catch (Throwable t) {
                p.destroy();
                throw t;
            }
            // Reached only after the output hits end of stream.
            int code = p.waitFor();
            if (code != 0) {
                String tail = CollectionsKt.joinToString(recent, " | ", "", "", -1, "...", null);
                Log.e(TAG, "hactool exit " + code + ": " + tail);
                // The last of the kept lines, as the sibling dumps report.
                String first = recent.peekLast();
                throw new PrepareException("Super Mario Odyssey", "Reading the game file failed (hactool exit " + code + ").\n" + (first == null ? "" : first));
            }
        } catch (Throwable t) {
            // Everything, including the PrepareException above and InterruptedException, leaves
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable is thrown as is. The return type only lets
        // callers write "throw sneakyThrow(t)"; it never returns.
        throw (T) thrown;
    }

    /** Map "Saving ….nca" lines to read progress, counting up to 12 NCAs. */
    private static Unit reportNcaProgress(IntRef nca, Function2 progress, String title, String text) {
        if (StringsKt.startsWith(text, "Saving ", false) && StringsKt.contains(text, ".nca", false)) {
            // One step per saved NCA out of 12: the 3rd gives 0.25, and from the 12th on it stays
            // 1.
            float fraction = ++nca.element / 12.0f;
            progress.invoke(HashUtil.lerp(fraction > 1.0f ? 1.0f : fraction, 0.3f, 0.02f),
                    "Reading " + title + " from the XCI (first launch only)");
        }
        return Unit.INSTANCE;
    }

    /** Map "Saving …" lines to extraction progress out of 4700 files,
     *  clamped so it can't overshoot. */
    private static Unit reportExtractProgress(IntRef files, Function2 progress, String title, String text) {
        if (StringsKt.startsWith(text, "Saving ", false)) {
            // One step per saved file out of 4700: 2350 files give 0.5, and past 4700 the fraction
            // stays 1.
            float fraction = ++files.element / 4700.0f;
            progress.invoke(HashUtil.lerp(fraction > 1.0f ? 1.0f : fraction, 0.66f, 0.32f),
                    "Extracting " + title + " game files (first launch only): " + files.element);
        }
        return Unit.INSTANCE;
    }

    private static boolean isNcaFile(File f) {
        // Files ending in .cnmt.nca are left out, so they never count as the base program.
        return f.isFile() && AndroidUtils.fileNameMatches(f, ".nca", false) && !AndroidUtils.fileNameMatches(f, ".cnmt.nca", false);
    }
}
