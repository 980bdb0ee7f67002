/*
 * Prepares Metroid Dread game files from a cartridge image in two hactool passes, reporting
 * progress through onProgress as a fraction and a message. After the extension, the bundled
 * extractor and the user's prod.keys are checked, the first pass dumps the image's secure
 * partition into a scratch directory beside filesDir. The two largest content NCAs found there
 * become the base and the update. The second pass extracts exefs and romfs from the update over
 * the base straight into filesDir, and the main module's build-id must then equal
 * MAIN_BUILD_ID_210. Rejected inputs end in PrepareException, and the scratch directory is deleted
 * on every exit.
 */
package com.sytanex.nebulos.core.dread;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import com.sytanex.nebulos.core.las.FileSizeComparator;

import unnamed.AndroidUtils;
import unnamed.ArrayOps;
import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.PrepareException;
import unnamed.GameDumper;
import unnamed.ProgressMath;

/**
 * Extracts the exefs and romfs of Metroid Dread's base game and update from an XCI
 * using hactool, then checks that the update's main is build 2.1.0.
 */
public final class DreadXciDump implements GameDumper {

    public static final DreadXciDump INSTANCE = new DreadXciDump();

    private DreadXciDump() {}

    /** The module build-id the shipped binary was built for. */
    @NotNull private static final byte[] MAIN_BUILD_ID_210 =
            {100, 103, 97, (byte) 0xF6, 67, (byte) 0xAF, (byte) 0xEB, (byte) 0xB3};

    /**
     * Log tag used when hactool exits with a nonzero code.
     */
    private static final String TAG = "DreadXciDump";

    @Nullable
    @Override
    public JSONObject dump(@NotNull Context context, @NotNull String sourcePath,
                           @NotNull File filesDir, @NotNull String displayName,
                           @NotNull Function2 onProgress) throws IOException, JSONException, PrepareException {
        // Takes the text after the last dot, lower-cased, so "Game.XCI" passes; a path with no dot
        // yields "" and is rejected, with the message reading "A . file".
        String extension = StringsKt.substringAfterLast(sourcePath, '.', "").toLowerCase(Locale.ROOT);
        if (!extension.equals("xci")) {
            throw new PrepareException(displayName, displayName + " must be an XCI (cartridge image) for this core.\nA ."
                    + extension + " file is not supported yet.");
        }

        // The extractor ships as a native library and is run as a separate process; its absence
        // aborts before anything on disk is touched.
        File hactool = new File(context.getApplicationInfo().nativeLibraryDir, "libhactool.so");
        if (!hactool.isFile()) {
            throw new PrepareException(displayName, "The game-file extractor is missing from this build.");
        }
        // Keys are looked up at keys/prod.keys under the app's external files directory, and the
        // error message shows that folder.
        File keys = new File(context.getExternalFilesDir(null), "keys/prod.keys");
        if (!keys.isFile()) {
            throw new PrepareException(displayName, CommonUtils.concat(
                    "Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n",
                    keys.getParent()));
        }

        // The scratch directory is cleared first, because every large NCA later listed from it is
        // a candidate, so stale files from an earlier run would be picked up.
        File sdir = new File(filesDir.getParentFile(), ".dread-xci-tmp");
        FilesKt.deleteRecursively(sdir);
        sdir.mkdirs();
        try {
            onProgress.invoke(0.02f, "Reading " + displayName + " from the XCI (first launch only)");
            // Mutable counter holder, since the lambda cannot reassign a local; it counts NCAs
            // saved by the first pass.
            IntRef saved = new IntRef();
            run(hactool, CollectionsKt.listOf(new String[]{
                    "-k", keys.getPath(), "--disablekeywarns", "-t", "xci", "--securedir=" + sdir.getPath(),
                    sourcePath}), line -> {
                String text = (String) line;
                // Only "Saving ... .nca" lines count. Each adds 1/10, capped at 1, so the third
                // gives 0.3 and the twelfth stays at 1.0 before being passed to ProgressMath.scale
                // with 0.25 and 0.02.
                if (StringsKt.startsWith(text, "Saving ", false)
                        && StringsKt.contains(text, ".nca", false)) {
                    float p = ++saved.element / 10.0f;
                    onProgress.invoke(ProgressMath.scale(p > 1f ? 1f : p, 0.25f, 0.02f),
                            "Reading " + displayName + " from the XCI (first launch only)");
                }
                return Unit.INSTANCE;
            });

            // Content NCAs over 20 MiB, largest first: base game, then update.
            File[] files = sdir.listFiles(f -> f.isFile() && AndroidUtils.fileNameMatches(f, ".nca", false)
                    && !AndroidUtils.fileNameMatches(f, ".cnmt.nca", false) && f.length() > 20971520L);
            List ncas;
            // listFiles returns null when the directory cannot be listed; that is treated as an
            // empty result and ends in the "No game data" error.
            if (files != null) {
                ncas = ArraysKt.sortedWith(files, new FileSizeComparator<>());
            } else {
                ncas = CollectionsKt.emptyList();
            }
            if (ncas.isEmpty()) {
                throw new PrepareException(displayName,
                        "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
            }
            // One large NCA means the base is present without an update, and version 2.1.0 needs
            // both.
            if (ncas.size() < 2) {
                throw new PrepareException(displayName,
                        "This XCI has no update.\n"
                        + "This core runs Metroid Dread 2.1.0, which needs the update the cartridge image normally carries.");
            }

            // Only the first two sorted entries are used; any further large NCAs are ignored.
            File baseNca = (File) ncas.get(0);
            File updateNca = (File) ncas.get(1);
            File out = filesDir;
            // The output directory is wiped and recreated, so files from an earlier extraction
            // never mix with the new ones.
            FilesKt.deleteRecursively(out);
            out.mkdirs();
            IntRef done = new IntRef();
            onProgress.invoke(0.27f, "Extracting " + displayName + " game files (first launch only)");
            // The update NCA is the input and the base is given through --basenca, so hactool
            // writes the combined exefs and romfs under out.
            run(hactool, CollectionsKt.listOf(new String[]{
                    "-k", keys.getPath(), "--disablekeywarns", "-t", "nca",
                    "--basenca=" + baseNca.getPath(),
                    "--exefsdir=" + new File(out, "exefs").getPath(),
                    "--romfsdir=" + new File(out, "romfs").getPath(),
                    updateNca.getPath()}), line -> {
                String text = (String) line;
                if (StringsKt.startsWith(text, "Saving ", false)) {
                    // Each "Saving " line adds 1/9800, capped at 1; for example, 4900 lines give
                    // 0.5. That value is scaled with 0.71 and 0.27, and the raw count is shown in
                    // the message.
                    float p = ++done.element / 9800.0f;
                    onProgress.invoke(ProgressMath.scale(p > 1f ? 1f : p, 0.71f, 0.27f),
                            "Extracting " + displayName + " game files (first launch only): " + done.element);
                }
                return Unit.INSTANCE;
            });

            // The build-id sits at bytes 64..72 of the main module.
            File main = new File(out, "exefs/main");
            // Stays null when exefs/main is absent, which then counts as a version mismatch.
            byte[] buildId = null;
            if (main.isFile()) {
                FileInputStream fis = new FileInputStream(main);
                try {
                    // Reads the first 72 bytes, the span that contains the build-id.
                    byte[] header = new byte[72];
                    fis.read(header);
                    buildId = ArrayOps.copyRange(64, header, 72);
                } catch (Throwable e) {
                    CloseableHelper.closeFinally(fis, e);
                    throw e;
                }
                fis.close();
            }
            // On a mismatch the extracted files are deleted, so filesDir is not left holding an
            // unverified version.
            if (buildId == null || !Arrays.equals(buildId, MAIN_BUILD_ID_210)) {
                FilesKt.deleteRecursively(out);
                throw new PrepareException(displayName,
                        "This XCI's update is not Metroid Dread 2.1.0.\n"
                        + "This core runs version 2.1.0 only.");
            }
            onProgress.invoke(1f, displayName + " game files ready");
            // The result reports success and the fixed version 2.1.0, plus a note on where the
            // files came from.
            return new JSONObject()
                    .put("ok", true)
                    .put("displayVersion", "2.1.0")
                    .put("version", "2.1.0")
                    .put("source", "XCI base + update (hactool)");
        } finally {
            // The temporary secure-partition dump is always removed.
            FilesKt.deleteRecursively(sdir);
        }
    }

    /**
     * Runs the extractor and passes each output line to onLine, keeping the last six lines. A
     * nonzero exit throws PrepareException with the last line. Every throwable escapes unchanged,
     * checked ones included.
     */
    private final void run(File hactool, List<String> args, Function1 onLine) {
        // Every throwable from this block, including PrepareException and checked I/O or interrupt
        // errors, is rethrown unchanged through sneakyThrow below.
        try {
            // The command is the hactool path followed by args. Merging stderr into stdout puts
            // error text into tail, and no second pipe is left unread where it could block the
            // process.
            Process p = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(hactool.getPath()), args))
                    .redirectErrorStream(true).start();
            ArrayDeque<String> tail = new ArrayDeque<>();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), Charsets.UTF_8), 8192);
            try {
                // Reads until hactool closes its output, normally when it exits.
                for (Iterator iterator = TextStreamsKt.lineSequence(r).iterator(); iterator.hasNext();) {
                    String line = (String) iterator.next();
                    onLine.invoke(line);
                    tail.addLast(line);
                    // Keeps the window at six lines; the seventh line pushes out the first.
                    if (tail.size() > 6) {
                        tail.removeFirst();
                    }
                }
            } catch (Throwable e) {
                // On failure the reader is closed and hactool is destroyed, so the process does
                // not keep running unobserved.
                CloseableHelper.closeFinally(r, e);
                p.destroy();
                throw e;
            }
            r.close();
            // waitFor comes only after all output is consumed; waiting first could stall hactool
            // on a full output pipe.
            int code = p.waitFor();
            if (code != 0) {
                // Joins the kept lines with " | " and no limit, so "a" and "b" become "a | b".
                String tailText = CollectionsKt.joinToString(tail, " | ", "", "", -1, "...", null);
                Log.e(TAG, "hactool exit " + code + ": " + tailText);
                // null when hactool printed nothing, leaving the message ending after its first
                // line.
                String lastLine = tail.peekLast();
                // The title here is fixed rather than taken from the caller's displayName.
                throw new PrepareException("Metroid Dread",
                        "Reading the game file failed (hactool exit " + code + ").\n"
                        + (lastLine == null ? "" : lastLine));
            }
        } catch (Throwable t) {
            throw DreadXciDump.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so any throwable passes without being
        // declared. The RuntimeException return type lets callers write "throw sneakyThrow(t)" to
        // end the control flow.
        throw (T) thrown;
    }
}
