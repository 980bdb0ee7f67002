/*
 * Turns a cartridge image into the extracted exefs and romfs directories by running the bundled
 * hactool binary twice with the user's own prod.keys. dump first has the tool write the image's
 * NCAs into a temporary sibling of outDir and picks the largest non-metadata NCA. It then has the
 * tool unpack that NCA into outDir. run streams every tool output line into a per-phase counter
 * that reports progress through onProgress. Failures leave dump as a PrepareException or the
 * original throwable, rethrown through sneakyThrow.
 */
package com.sytanex.nebulos.core.wonder;

import android.content.Context;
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
import unnamed.ArrayUtils;
import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.GameDumper;
import unnamed.PrepareException;
import unnamed.ProgressMath;

/**
 * XCI → extracted game files, using hactool plus the user's own prod.keys.
 *
 * {@link #MAIN_BUILD_ID_100} pins the exact 1.0.0 main program; anything else is
 * deleted again and rejected.
 */
public final class WonderXciDump implements GameDumper {
    private static final String TAG = "WonderXciDump";

    public static final WonderXciDump INSTANCE = new WonderXciDump();

    private static final byte[] MAIN_BUILD_ID_100 = new byte[]{(byte)205, (byte)110, (byte)66, (byte)174, (byte)231, (byte)147, (byte)79, (byte)77};

    private WonderXciDump() {
    }

    /**
     * Static bridges used by the lambdas and the method reference in dump; they only forward to
     * the private implementations below.
     */
    public static Unit onExtractLine(IntRef count, Function2 onProgress, String title, String line) {
        return extractProgressLine(count, onProgress, title, line);
    }

    public static boolean acceptNcaFile(File file) {
        return isNcaFile(file);
    }

    public static Unit onReadLine(IntRef count, Function2 onProgress, String title, String line) {
        return readProgressLine(count, onProgress, title, line);
    }

    /** Counts the NCAs hactool saves while reading the XCI. */
    private static final Unit readProgressLine(IntRef count, Function2 onProgress, String title, String line) {
        if (StringsKt.startsWith(line, "Saving ", false) && StringsKt.endsWith(line, ".nca", false)) {
            // The saved-NCA count is divided by 12, capped at 1, and mapped into the 0.02 to 0.42
            // band that dump's two phase-start calls bracket; for example, the sixth NCA gives
            // 0.5, reported as 0.22.
            float fraction = ++count.element / 12.0F;
            onProgress.invoke(ProgressMath.mulAdd(fraction > 1.0F ? 1.0F : fraction, 0.4F, 0.02F),
                    "Reading " + title + " from the XCI (first launch only)");
        }
        return Unit.INSTANCE;
    }

    /** True for NCA files other than the .cnmt.nca metadata. */
    private static final boolean isNcaFile(File f) {
        return f.isFile() && AndroidUtils.fileNameMatches(f, ".nca", false)
                && !AndroidUtils.fileNameMatches(f, ".cnmt.nca", false);
    }

    /** Counts the files hactool saves while extracting the game. */
    private static final Unit extractProgressLine(IntRef count, Function2 onProgress, String title, String line) {
        if (StringsKt.startsWith(line, "Saving ", false)) {
            // Every saved file counts: the count is divided by 15000, capped at 1 and mapped into
            // 0.42 to 0.98. For example, 7500 files give 0.5, reported as 0.70, and counts past
            // 15000 stay at 0.98 until dump reports 1.0.
            float fraction = ++count.element / 15000.0F;
            onProgress.invoke(ProgressMath.mulAdd(fraction > 1.0F ? 1.0F : fraction, 0.56F, 0.42F),
                    "Extracting " + title + " game files (first launch only): " + count.element);
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs the tool with the given arguments and passes each output line to onLine.
     * On a non-zero exit the last six lines are logged and the last one is reported.
     */
    private void run(File tool, List<String> args, Function1 onLine) {
        try {
            // The tool's stderr is merged into stdout so one reader sees every line, including the
            // error text used in the failure message.
            Process process = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(tool.getPath()), args)).redirectErrorStream(true).start();
            // Holds only the last six output lines, dropping the oldest first, so a long run does
            // not keep its whole log in memory.
            ArrayDeque<String> tail = new ArrayDeque<>();
            InputStream input = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(input, Charsets.UTF_8);
            BufferedReader lines = new BufferedReader(reader, 8192);
            try {
                for (Iterator it = TextStreamsKt.lineSequence(lines).iterator(); it.hasNext();) {
                    String line = (String) it.next();
                    onLine.invoke(line);
                    tail.addLast(line);
                    if (tail.size() > 6) {
                        tail.removeFirst();
                    }
                }
            } catch (Throwable e) {
                // If reading or the callback throws, the reader is closed and the child process is
                // killed before the same throwable propagates.
                try {
                    throw e;
                } finally {
                    CloseableHelper.closeFinally(lines, e);
                    process.destroy();
                }
            }
            lines.close();
            // The output is read to its end before waiting, so the child cannot stall on a full
            // pipe while this thread waits for it to exit.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.e(TAG, "hactool exit " + exitCode + ": " + CollectionsKt.joinToString(tail, " | ", "", "", -1, "...", null));
                String last = tail.peekLast();
                throw new PrepareException("Super Mario Bros. Wonder",
                        "Reading the game file failed (hactool exit " + exitCode + ").\n" + (last == null ? "" : last));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final JSONObject dump(Context context, String romPath, File outDir, String title, Function2 onProgress)
            throws IOException, JSONException, PrepareException {
        try {
            // Takes the text after the last dot, or "" when there is none. Locale.ROOT keeps "XCI"
            // mapping to "xci" under locales such as Turkish, where a locale-aware lowercase would
            // change the i.
            String ext = StringsKt.substringAfterLast(romPath, '.', "").toLowerCase(Locale.ROOT);
            if (ext.equals("xci")) {
                // The extractor is expected as libhactool.so inside the app's native library
                // directory and is run from there as an executable.
                File hactool = new File(context.getApplicationInfo().nativeLibraryDir, "libhactool.so");
                if (!hactool.isFile()) {
                    throw new PrepareException(title, "The game-file extractor is missing from this build.");
                }

                // Despite its name, this is the prod.keys file itself; the error message shows its
                // parent folder so the user knows where to place it.
                File keysDir = new File(context.getExternalFilesDir(null), "keys/prod.keys");
                if (!keysDir.isFile()) {
                    throw new PrepareException(title,
                            CommonUtils.concat("Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n",
                            keysDir.getParent()));
                }

                // The scratch directory sits beside outDir and is wiped before use so that NCAs
                // from an earlier attempt cannot be picked up; the finally below removes it on
                // success and failure alike.
                File tmp = new File(outDir.getParentFile(), ".wonder-xci-tmp");
                FilesKt.deleteRecursively(tmp);
                tmp.mkdirs();

                try {
                    onProgress.invoke(0.02F, "Reading " + title + " from the XCI (first launch only)");
                    IntRef ncas = new IntRef();
                    // --securedir makes the tool write the image's secure-partition files into
                    // tmp, and the read callback counts the NCAs the tool reports saving.
                    List<String> readArgs = CollectionsKt.listOf(new String[]{"-k", keysDir.getPath(), "--disablekeywarns", "-t", "xci", "--securedir=" + tmp.getPath(), romPath});
                    run(hactool, readArgs, line -> onReadLine(ncas, onProgress, title, (String) line));
                    File[] files = tmp.listFiles(WonderXciDump::acceptNcaFile);
                    // A null listing, or one with no matching file, falls through to the "No game
                    // data" exception below.
                    if (files != null) {
                        // The largest NCA is the base program; the first one wins on ties.
                        File ncaFile = files.length == 0 ? null : files[0];
                        if (ncaFile != null) {
                            long largest = ncaFile.length();
                            for (int i = 1; i < files.length; i++) {
                                long length = files[i].length();
                                if (largest < length) {
                                    ncaFile = files[i];
                                    largest = length;
                                }
                            }
                        }
                        if (ncaFile != null) {
                            // outDir is emptied first so that files from a previous extraction
                            // cannot mix with this run's exefs and romfs.
                            FilesKt.deleteRecursively(outDir);
                            outDir.mkdirs();
                            IntRef extracted = new IntRef();
                            onProgress.invoke(0.42F, "Extracting " + title + " game files (first launch only)");
                            List<String> extractArgs = CollectionsKt.listOf(new String[]{"-k", keysDir.getPath(), "--disablekeywarns", "-t", "nca", "--exefsdir=" + (new File(outDir, "exefs")).getPath(), "--romfsdir=" + (new File(outDir, "romfs")).getPath(), ncaFile.getPath()});
                            run(hactool, extractArgs, line -> onExtractLine(extracted, onProgress, title, (String) line));
                            File main = new File(outDir, "exefs/main");
                            byte[] buf;
                            if (!main.isFile()) {
                                buf = null;
                            } else {
                                FileInputStream stream = new FileInputStream(main);
                                try {
                                    byte[] buffer = new byte[72];
                                    stream.read(buffer);
                                    // Build ID bytes at offset 64 of the main program's header.
                                    buf = ArrayUtils.copyOfRange(64, buffer, 72);
                                } catch (Throwable e) {
                                    try {
                                        throw e;
                                    } finally {
                                        CloseableHelper.closeFinally(stream, e);
                                    }
                                }
                                stream.close();
                            }

                            // A missing exefs/main leaves buf null and is treated as a mismatch;
                            // in either case the extracted tree is deleted, so a rejected game
                            // leaves nothing behind.
                            if (buf == null || !Arrays.equals(buf, MAIN_BUILD_ID_100)) {
                                FilesKt.deleteRecursively(outDir);
                                throw new PrepareException(title, "This cartridge's base game is not Super Mario Bros. Wonder 1.0.0.\nThis core runs version 1.0.0 only.");
                            }

                            onProgress.invoke(1.0F, title + " game files ready");
                            // The version fields are fixed because only the pinned build can reach
                            // this line.
                            return (new JSONObject()).put("ok", true).put("displayVersion", "1.0.0").put("version", "1.0.0").put("source", "XCI base program (hactool)");
                        }
                    }

                    throw new PrepareException(title, "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
                } finally {
                    FilesKt.deleteRecursively(tmp);
                }
            }

            // Reached only for non-XCI paths; for example, "game.nsp" reports "A .nsp file is not
            // supported yet", and a path without a dot shows an empty extension.
            throw new PrepareException(title, title + " must be an XCI (cartridge image) for this core.\nA ." + ext + " file is not supported yet.");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it, because the cast to T is
     * erased at runtime. The RuntimeException return type only lets callers write throw
     * sneakyThrow(e) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
