/*
 * Gets OpenGOAL data ready on disk before a game starts. ensureReady first unpacks the staged
 * support archive into the project directory, which is skipped while its stamp matches. Then,
 * unless a per-game marker says the data is current, it checks the disc image and free storage and
 * runs the bundled extractor as a child process. The extractor's output is logged, turned into
 * throttled progress labels and kept as a short tail for error messages. A marker holding
 * DATA_VERSION is written only after a clean exit with the expected output directories. The
 * running process is shared through a volatile field so cancel() can kill it from another thread.
 */
package com.sytanex.nebulos.core.jak;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.sytanex.nebulos.api.StagedGameLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import unnamed.CommonUtils;
import unnamed.RegexMatching;
import unnamed.Unreachable;
import unnamed.Indices;
import unnamed.CloseableHelper;
import kotlin.jvm.functions.Function1;

/** Prepares and extracts per-game OpenGOAL project data. */
public final class JakData {

    public static final JakData INSTANCE = new JakData();

    /** Version written to the extracted-data marker. */
    public static final String DATA_VERSION = "2";

    private static final String TAG = "JakData";

    /** Free storage needed to extract each game. */
    private static final Map<String, Long> NEED_BYTES = Indices.mapOf(
            new Pair<String, Long>("jak1", 5_368_709_120L),
            new Pair<String, Long>("jak2", 15_032_385_536L),
            new Pair<String, Long>("jak3", 15_032_385_536L));

    /** The running extractor process, so cancel() can stop it from another thread. */
    private static volatile Process running;

    /**
     * Lives in out/<gameId>/ under the project dir and holds DATA_VERSION. gameReady checks that
     * it exists with matching content.
     */
    private static final String GAME_MARKER = ".nebulos_extracted_version";

    /**
     * Lives in the project root and holds the stamp built in installSupport from the support
     * bundle's size and modification time.
     */
    private static final String SUPPORT_MARKER = ".nebulos_support_version";

    private JakData() {
    }

    /** Copy an asset file, or an asset directory recursively, to target. */
    private final void copyAssetTree(Context context, String assetPath, File target) throws IOException {
        // AssetManager lists a file as having no children, so an empty listing is copied as a file
        // and a non-empty one is walked as a directory. A null listing copies nothing.
        String[] children = context.getAssets().list(assetPath);
        if (children == null) {
            return;
        }
        if (children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = context.getAssets().open(assetPath);
            try {
                FileOutputStream out = new FileOutputStream(target);
                try {
                    // On failure the stream is closed with the error attached and the error is
                    // rethrown. On success it is closed explicitly after the copy, and the input
                    // stream is handled the same way.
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
            return;
        }
        target.mkdirs();
        for (String child : children) {
            // Child asset paths are always joined with '/', while the target mirrors the same
            // child name under target.
            copyAssetTree(context, CommonUtils.concat3(assetPath, "/", child), new File(target, child));
        }
    }

    /** Project directory under the app's external files (internal files if unavailable);
     *  passed to the extractor as --proj-path. */
    public final File projDir(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "jak");
        // mkdirs runs on every call and its result is ignored, so callers get the path whether or
        // not creation succeeded.
        dir.mkdirs();
        return dir;
    }

    /** Unpack the staged support archive into the project dir unless its stamp is unchanged. */
    private final void installSupport(Context context, File proj, Function1<String, kotlin.Unit> progress) throws IOException {
        // The staged-library check returns a user-facing message when the jak_assets bundle is not
        // available. That message is handed to Unreachable.fail and nothing is unpacked.
        String missing = StagedGameLibrary.check(context, JakCore.INSTANCE.getId(), "jak_assets", "1", "Jak and Daxter");
        if (missing != null) {
            Unreachable.fail(missing);
            return;
        }
        File bundle = StagedGameLibrary.INSTANCE.file(context, JakCore.INSTANCE.getId(), "jak_assets");
        File marker = new File(proj, SUPPORT_MARKER);
        // The stamp changes whenever the bundle's size or modification time changes. For example,
        // a 1000-byte bundle modified at 5000 gives "2|1000|5000". Changing the leading 2 also
        // forces a fresh unpack.
        String stamp = "2|" + bundle.length() + "|" + bundle.lastModified();
        // Reuse needs both a matching stamp and an existing game/assets directory, so a deleted
        // asset tree is restored even when the stamp is current.
        if (marker.isFile()
                && Intrinsics.areEqual(StringsKt.trim(FilesKt.readText(marker, Charsets.UTF_8)).toString(), stamp)
                && new File(proj, "game/assets").isDirectory()) {
            return;
        }
        progress.invoke("Preparing game files");
        InputStream fileIn = new FileInputStream(bundle);
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(fileIn, 8192));
        try {
            while (true) {
                ZipEntry ze = zip.getNextEntry();
                if (ze == null) {
                    break;
                }
                String name = ze.getName();
                // Canonicalising resolves ".." and symlinks, so an entry like ../x lands outside
                // proj and fails the prefix test. The trailing separator also rejects a sibling
                // such as jakx and an entry that resolves to proj itself.
                File target = new File(proj, name).getCanonicalFile();
                String path = target.getPath();
                String canonical = proj.getCanonicalPath() + File.separator;
                // Entries resolving outside the project dir are skipped.
                if (StringsKt.startsWith(path, canonical, false)) {
                    if (ze.isDirectory()) {
                        target.mkdirs();
                    } else {
                        File parent = target.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        FileOutputStream outStream = new FileOutputStream(target);
                        try {
                            // Copies only the current entry, because ZipInputStream reports end of
                            // stream at each entry boundary.
                            ByteStreamsKt.copyTo(zip, outStream, 8192);
                        } catch (Throwable th) {
                            CloseableHelper.closeFinally(outStream, th);
                            throw th;
                        }
                        outStream.close();
                    }
                }
            }
        } catch (Throwable th) {
            CloseableHelper.closeFinally(zip, th);
            throw th;
        }
        zip.close();
        // The stamp is written last. If unpacking fails part-way, the old or missing stamp remains
        // and the next call unpacks again.
        new File(proj, "goal_src/user").mkdirs();
        new File(proj, "user").mkdirs();
        FilesKt.writeText(marker, stamp, Charsets.UTF_8);
    }

    public final boolean gameReady(Context context, String gameId) {
        // The marker's content is trimmed before comparing, so a trailing newline still matches.
        // Any other version means the data must be rebuilt.
        File marker = new File(projDir(context), CommonUtils.concat3("out/", gameId, "/" + GAME_MARKER));
        return marker.isFile()
                && Intrinsics.areEqual(StringsKt.trim(FilesKt.readText(marker, Charsets.UTF_8)).toString(), DATA_VERSION);
    }

    public final synchronized void cancel() {
        Process current = running;
        if (current != null) {
            try {
                // Killing the extractor ends its output. extract() then leaves its read loop,
                // waits for the exit code and reports a non-zero code as a failure.
                current.destroyForcibly();
            } catch (Throwable th) {
                // failures to kill the process are ignored
            }
        }
        // Cleared here as well, so a second cancel() finds nothing to kill.
        running = null;
    }

    /** Ensure support files and game data exist. Null means ready; otherwise a
     *  user-facing message. Always blocking: call off the main thread. */
    public final String ensureReady(Context context, String gameId, String isoPath, Function1<String, kotlin.Unit> progress) {
        File proj = projDir(context);
        try {
            // Support files are checked on every call, even when the game data is already ready.
            // Any exception, including one raised for a missing bundle, becomes a returned
            // message.
            installSupport(context, proj, progress);
        } catch (Throwable th) {
            return CommonUtils.concat2("Could not prepare the game files: ", th.getMessage());
        }
        if (gameReady(context, gameId)) {
            return null;
        }
        // The disc image is only required when extraction must run, so a game whose data is ready
        // launches without it.
        if (isoPath == null || !new File(isoPath).isFile()) {
            return "The disc image is not available: " + (isoPath != null ? isoPath : "(no path)");
        }
        Long free;
        Long l = NEED_BYTES.get(gameId);
        // A game id missing from NEED_BYTES is held to the larger 14 GB requirement.
        long need = l != null ? l.longValue() : 15_032_385_536L;
        try {
            free = Long.valueOf(new StatFs(proj.getPath()).getAvailableBytes());
        } catch (Throwable th2) {
            // If free space cannot be read, it is treated as unlimited and the storage check
            // passes.
            free = Long.MAX_VALUE;
        }
        long freeBytes = free.longValue();
        if (freeBytes < need) {
            // Both figures are truncated to whole GB by the shift, so 4.9 GB free is shown as 4.
            return "Not enough free storage to prepare this game: " + (need >> 30) + " GB needed, " + (freeBytes >> 30) + " GB free.";
        }
        return extract(context, proj, gameId, isoPath, progress);
    }

    /** Run the extractor against the disc, streaming progress, and report any error. */
    private final String extract(Context context, File proj, String gameId, String isoPath, Function1<String, kotlin.Unit> progress) {
        // The extractor is looked up in the native library directory under the same name that
        // extractorCommand runs.
        File exe = new File(context.getApplicationInfo().nativeLibraryDir, "libjak_extractor.so");
        if (!exe.isFile()) {
            return "The game-data extractor is missing from this build.";
        }
        String title = JakCore.INSTANCE.getTITLES().get(gameId);
        if (title == null) {
            title = gameId;
        }
        progress.invoke("Preparing " + title + " (first launch, takes several minutes)");
        File log = new File(context.getFilesDir(), CommonUtils.concat3("jak-extract-", gameId, ".log"));
        File outDir = new File(proj, CommonUtils.concat2("out/", gameId));
        // The old marker is removed before running. An interrupted or failed run then leaves the
        // game not ready rather than old data marked current.
        new File(outDir, GAME_MARKER).delete();
        // stderr is merged into stdout, so the single reader below sees every diagnostic line and
        // drains both. The child runs with the project dir as its working directory.
        ProcessBuilder builder = new ProcessBuilder(extractorCommand(context, gameId, isoPath, proj)).directory(proj).redirectErrorStream(true);
        builder.environment().put("HOME", context.getFilesDir().getAbsolutePath());
        String prefix = "Preparing ";
        Process start;
        try {
            start = builder.start();
        } catch (IOException e) {
            return CommonUtils.concat2("Could not start the game-data extractor: ", e.getMessage());
        }
        // Published only after a successful start, so cancel() never sees a process that failed to
        // launch.
        synchronized (this) {
            running = start;
        }
        kotlin.collections.ArrayDeque<String> tail = new kotlin.collections.ArrayDeque<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(start.getInputStream(), Charsets.UTF_8), 8192);
            try {
                // Lines are read until the extractor's output closes. Every line goes to the log
                // file and into the tail, and some also become progress labels.
                Sequence lines = TextStreamsKt.lineSequence(reader);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(log), Charsets.UTF_8), 8192);
                try {
                    long lastUpdate = 0;
                    Iterator it = lines.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            String line = (String) it.next();
                            writer.append(line).append('\n');
                            tail.addLast(line);
                            // Keeps a rolling window of the last 12 lines, used only for the
                            // failure message.
                            if (tail.size() > 12) {
                                tail.removeFirst();
                            }
                            String step = progressText$core_jak(line);
                            if (step != null) {
                                String label = prefix;
                                long now = SystemClock.uptimeMillis();
                                // Stage lines always update; other progress lines are throttled.
                                if (StringsKt.contains(line, "[PROGRESS]", false) || now - lastUpdate > 700) {
                                    lastUpdate = now;
                                    progress.invoke(label + title + ": " + step);
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Throwable th) {
                    CloseableHelper.closeFinally(writer, th);
                    throw th;
                }
                writer.close();
            } catch (Throwable th) {
                CloseableHelper.closeFinally(reader, th);
                throw th;
            }
            reader.close();
        } catch (IOException e2) {
            // A read failure is only logged. The process is still waited for, and the outcome is
            // judged by its exit code.
            Log.w(TAG, "extractor stream: " + e2);
        }
        Object waitFor;
        try {
            waitFor = Integer.valueOf(start.waitFor());
        } catch (Throwable th2) {
            // An interrupted or failed wait counts as exit code -1, which is reported as a
            // failure.
            waitFor = -1;
        }
        int code = ((Number) waitFor).intValue();
        // Cleared once the process has ended, so a later cancel() has nothing to kill.
        running = null;
        Log.i(TAG, "extractor exit " + code + "; log " + log.getAbsolutePath());
        if (code != 0) {
            // Exit 137 gets the out-of-memory wording, and any other non-zero code is quoted. The
            // message then ends with the last 4 of the 12 kept lines.
            String reason = (code == 137 || code == 137) ? "it was stopped by Android (out of memory?)" : "exit code " + code;
            List<String> tailList = CollectionsKt.takeLast(tail, 4);
            StringBuilder message = CommonUtils.newBuilder5("Preparing ", title, " failed (", reason, ").\n");
            return message.append(CollectionsKt.joinToString(tailList, "\n", "", "", -1, "...", null)).toString();
        }
        // A zero exit is not enough: both fr3 and obj must exist under out/<gameId>. Otherwise no
        // marker is written and the next ensureReady extracts again.
        if (!new File(outDir, "fr3").isDirectory() || !new File(outDir, "obj").isDirectory()) {
            return CommonUtils.concat3(prefix, title, " finished but the game data is incomplete.");
        }
        FilesKt.writeText(new File(outDir, GAME_MARKER), DATA_VERSION, Charsets.UTF_8);
        for (String leftover : CollectionsKt.listOf("iso_data", "decompiler_out")) {
            File dir = new File(proj, leftover);
            if (!dir.isDirectory()) {
                dir = null;
            }
            if (dir != null) {
                FilesKt.deleteRecursively(dir);
            }
        }
        return null;
    }

    /** Build the extractor command for gameId and isoPath. */
    private final List<String> extractorCommand(Context context, String gameId, String isoPath, File proj) {
        // Runs the extractor for the game given by -g, with arm64 as --instruction-set and the
        // project dir as --proj-path. The image path is the final positional argument.
        return CollectionsKt.listOf(new File(context.getApplicationInfo().nativeLibraryDir, "libjak_extractor.so").getAbsolutePath(), "-g", gameId, "-e", "-d", "-c", "--instruction-set", "arm64", "--proj-path", proj.getAbsolutePath(), isoPath);
    }

    /** Translate an extractor diagnostic line (color escapes stripped) into a coarse
     *  step label for the progress UI, or null if the line is not worth showing. */
    public final String progressText$core_jak(String line) {
        // Colour escapes of the form ESC[...m are removed first, so the patterns below match plain
        // text.
        Pattern ansi = Pattern.compile("\\u001B\\[[0-9;]*m");
        String stripped = StringsKt.trim(ansi.matcher(line).replaceAll("")).toString();
        Pattern tag = Pattern.compile("\\[PROGRESS]\\s+stage=(\\w+)");
        MatchResult match = RegexMatching.find(tag.matcher(stripped), 0, stripped);
        if (match != null) {
            String it = match.getGroupValues().get(1);
            switch (it) {
                case "compile":
                    return "compiling the game";
                case "decompile":
                    return "converting game data (the longest step)";
                case "extract":
                    return "reading the disc";
                case "done":
                    return "finishing";
                default:
                    return match.getGroupValues().get(1);
            }
        }
        // Otherwise only goalc percentage lines count: "[ 42%] [goalc] ..." gives "compiling the
        // game 42%". Anything else returns null, and extract() shows nothing for it.
        Pattern goalc = Pattern.compile("^\\[\\s*(\\d+)%]\\s+\\[goalc");
        MatchResult goalcMatch = RegexMatching.find(goalc.matcher(stripped), 0, stripped);
        if (goalcMatch == null) {
            return null;
        }
        return "compiling the game " + goalcMatch.getGroupValues().get(1) + "%";
    }

    /** Pin the game's aspect-state setting in pc-settings.gc to 4:3. */
    public final void forceAspect43(Context context, String gameId) {
        try {
            // Default settings values are used only when the file does not exist yet. jak1 and
            // jak2 each have their own, and every other id gets the third.
            String defaults = gameId.equals("jak1") ? "#x1000a00040000" : gameId.equals("jak2") ? "#x200000000" : "#x300000000";
            File settings = new File(projDir(context), "user/OpenGOAL/" + gameId + "/settings/pc-settings.gc");
            File parent = settings.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // A new file starts as a settings form whose first line is followed by a closing-paren
            // line, so the insertion below has a line to follow.
            String text = settings.isFile() ? FilesKt.readText(settings, Charsets.UTF_8) : "(settings " + defaults + "\n  )\n";
            // [^)]* stops at the first closing paren, so every existing aspect-state form is
            // rewritten in place to the 4:3 form.
            Pattern aspect = Pattern.compile("\\(aspect-state[^)]*\\)");
            String fixed;
            if (aspect.matcher(text).find()) {
                fixed = aspect.matcher(text).replaceAll("(aspect-state aspect4x3 4 3 #f)");
            } else {
                // Without an aspect-state form, one is inserted after the first line starting
                // "(settings", with $0 keeping that line. If no such line exists, the text stays
                // unchanged.
                Pattern head = Pattern.compile("\\(settings[^\\n]*\\n");
                fixed = head.matcher(text).replaceFirst("$0  (aspect-state aspect4x3 4 3 #f)\n");
            }
            // Writes only when the text changed or the file is new, so an already pinned file is
            // left untouched.
            if (fixed.equals(text) && settings.isFile()) {
                return;
            }
            FilesKt.writeText(settings, fixed, Charsets.UTF_8);
        } catch (Exception exc) {
            // Any failure, including a read or write error, is logged and ignored, leaving the
            // settings as they were.
            Log.w(TAG, "could not pin 4:3: " + exc);
        }
    }
}
