/*
 * Turns an XCI or NSP into a dump by running the bundled hactool executable as a child process in
 * three stages. First the container is unpacked into a hidden temp folder beside dumpDir; next the
 * romfs of each small NCA is extracted there to read the newest display version; last the one or
 * two largest NCAs are extracted into dumpDir. Each failure the user should see is a
 * PrepareException carrying the game name. Progress goes through the callback as a fraction plus a
 * label, and the temp folder is removed in a finally block.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dump step of the cores that take an XCI or NSP of any version (Botw, Totk): hactool reads
 * the cartridge's secure partition (or the NSP's files), lays the largest program NCA out as
 * exefs/ and romfs/, with the second largest layered over it as the update when there is one, and
 * reads the version from the newest control.nacp. expectedFiles is about how many files the romfs
 * holds; it only drives the progress bar.
 */
public final class GameInfo implements GameDumper {
    private final int expectedFiles;
    /**
     * Used only to name the hidden temp folder next to dumpDir.
     */
    private final String titleId;

    public GameInfo(int expectedFiles, String titleId) {
        this.expectedFiles = expectedFiles;
        this.titleId = titleId;
    }

    @Override
    public JSONObject dump(Context context, String gamePath, File dumpDir, String gameName, Function2<Float, String, Unit> progress)
            throws IOException, JSONException, PrepareException {
        // Lower-cased text after the last dot, e.g. "game.NSP" gives "nsp"; a path with no dot
        // gives an empty extension, which is rejected here.
        String ext = StringsKt.substringAfterLast(gamePath, '.', "").toLowerCase(Locale.ROOT);
        if (!ext.equals("xci") && !ext.equals("nsp")) {
            throw new PrepareException(gameName, gameName + " must be an XCI or NSP for this core.\nA ." + ext + " file is not supported yet.");
        }
        // hactool is looked up as libhactool.so in the app's native library folder and later
        // started directly as a program.
        File hactool = new File(context.getApplicationInfo().nativeLibraryDir, "libhactool.so");
        if (!hactool.isFile()) {
            throw new PrepareException(gameName, "The game-file extractor is missing from this build.");
        }
        File keys = new File(context.getExternalFilesDir(null), "keys/prod.keys");
        if (!keys.isFile()) {
            throw new PrepareException(gameName, "Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n" + keys.getParent());
        }
        // The temp folder shares dumpDir's parent and is wiped first, so files left by an earlier
        // run are not mixed into this game's NCA list.
        File tmp = new File(dumpDir.getParentFile(), "." + titleId + "-tmp");
        FilesKt.deleteRecursively(tmp);
        tmp.mkdirs();
        try {
            String reading = "Reading " + gameName + " from the " + ext.toUpperCase(Locale.ROOT) + " (first launch only)";
            progress.invoke(0.02f, reading);
            // For an XCI only the secure partition is written out; for an NSP the PFS0 container's
            // files are. Either way the NCAs land directly in tmp.
            String unpack = ext.equals("xci") ? "--securedir=" + tmp.getPath() : "--outdir=" + tmp.getPath();
            // No progress sink is passed, so this stage reports nothing beyond the 0.02 step.
            run(gameName, hactool, Arrays.asList("-k", keys.getPath(), "--disablekeywarns", "-t", ext.equals("xci") ? "xci" : "pfs0", unpack, gamePath), null, 0);
            List<File> ncas = new ArrayList<>();
            List<File> small = new ArrayList<>();
            File[] files = tmp.listFiles();
            // listFiles gives null when tmp cannot be listed; that is treated as empty and ends in
            // the no-game-data error.
            for (File f : files == null ? new File[0] : files) {
                // Only .nca files are kept and .cnmt.nca files are skipped; files larger than
                // 20971520 bytes are program candidates, the rest are searched for control data.
                if (!f.isFile() || !f.getName().endsWith(".nca") || f.getName().endsWith(".cnmt.nca")) continue;
                (f.length() > 20971520L ? ncas : small).add(f);
            }
            // Largest first, so ncas[0] is the base; e.g. sizes 6 GB, 1.2 GB and 40 MB put 6 GB as
            // base and 1.2 GB as the update, while the 40 MB file went to small.
            ncas.sort((a, b) -> Long.compare(b.length(), a.length()));
            if (ncas.isEmpty()) {
                throw new PrepareException(gameName, "No game data was found in the game file.\n(Is it a complete, unmodified dump?)");
            }
            // Control NCAs are small; the highest display version among them is the installed one.
            String version = null;
            // Each small NCA goes to its own <name>.control folder. One without a control.nacp
            // just yields null, but a nonzero hactool exit on any of them aborts the whole dump.
            for (File nca : small) {
                File out = new File(tmp, nca.getName() + ".control");
                run(gameName, hactool, Arrays.asList("-k", keys.getPath(), "--disablekeywarns", "-t", "nca", "--romfsdir=" + out.getPath(), nca.getPath()), null, 0);
                String v = displayVersion(new File(out, "control.nacp"));
                // E.g. "1.0.0", then "1.2.0", then "1.1.0" leaves version at "1.2.0".
                if (v != null && (version == null || compareVersions(v, version) > 0)) version = v;
            }
            if (version == null) {
                throw new PrepareException(gameName, "The game's version could not be read from the game file.");
            }
            // The old dump is deleted only now, so a file that fails any earlier check leaves a
            // previous dump in place.
            FilesKt.deleteRecursively(dumpDir);
            dumpDir.mkdirs();
            progress.invoke(0.1f, "Extracting " + gameName + " game files (first launch only)");
            List<String> args = new ArrayList<>(Arrays.asList("-k", keys.getPath(), "--disablekeywarns", "-t", "nca"));
            // With two or more program NCAs, the largest is given as base and the second largest
            // is the one extracted; with one, that one is extracted alone.
            if (ncas.size() > 1) args.add("--basenca=" + ncas.get(0).getPath());
            args.add("--exefsdir=" + new File(dumpDir, "exefs").getPath());
            args.add("--romfsdir=" + new File(dumpDir, "romfs").getPath());
            args.add(ncas.get(ncas.size() > 1 ? 1 : 0).getPath());
            // Only this run gets the progress sink, which moves the bar from 0.1 toward 0.98 as
            // files are saved.
            run(gameName, hactool, args, progress, expectedFiles);
            // Without exefs/main the partial output is deleted before failing, so no half-written
            // dump is left behind.
            if (!new File(dumpDir, "exefs/main").isFile()) {
                FilesKt.deleteRecursively(dumpDir);
                throw new PrepareException(gameName, "The game file held no program.\n(Is it a complete, unmodified dump?)");
            }
            progress.invoke(1f, gameName + " game files ready");
            // displayVersion and version hold the same string; source records whether an update
            // NCA was layered over the base.
            return new JSONObject().put("ok", true).put("displayVersion", version).put("version", version)
                    .put("source", ncas.size() > 1 ? "base + update (hactool)" : "base program (hactool)");
        } finally {
            // Runs on success and on every thrown exception, including PrepareException.
            FilesKt.deleteRecursively(tmp);
        }
    }

    /** The NUL-terminated display version at 0x3060 of a control.nacp, or null without one. */
    static String displayVersion(File nacp) throws IOException {
        // A file shorter than 0x3070 cannot hold the 16-byte field at 0x3060, so it counts as
        // having no version.
        if (!nacp.isFile() || nacp.length() < 0x3070) return null;
        byte[] field = new byte[16];
        try (FileInputStream in = new FileInputStream(nacp)) {
            // The field must come back in a single 16-byte read; a short read yields null rather
            // than a partial version.
            in.getChannel().position(0x3060);
            if (in.read(field) != 16) return null;
        }
        // Scanning stops at the first NUL or after 16 bytes, so bytes '1' '.' '2' '.' '0' NUL give
        // "1.2.0"; surrounding spaces are trimmed, and a blank field yields null.
        int end = 0;
        while (end < 16 && field[end] != 0) end++;
        String v = new String(field, 0, end, StandardCharsets.US_ASCII).trim();
        return v.isEmpty() ? null : v;
    }

    /** Compares dotted versions part by part as numbers ("1.10.0" is newer than "1.9.0"). */
    static int compareVersions(String a, String b) {
        // Missing parts count as 0, so "1.2" equals "1.2.0"; a part that is not a number also
        // counts as 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long parse(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Runs hactool; with a progress sink, "Saving " lines move the bar from 0.1 to 0.98. */
    private void run(String gameName, File hactool, List<String> args, Function2<Float, String, Unit> progress, int expected)
            throws IOException, PrepareException {
        List<String> command = new ArrayList<>();
        command.add(hactool.getPath());
        command.addAll(args);
        // Merging stderr into stdout lets the one reader below drain both streams, and the tail
        // then holds error lines too.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Holds the last six output lines for the log and the error message if hactool fails.
        ArrayDeque<String> tail = new ArrayDeque<>();
        int saved = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (progress != null && line.startsWith("Saving ")) {
                    // Each "Saving " line counts as one file, and the fraction is capped at 1, so
                    // extra files hold the bar at 0.98. E.g. expected 2000 and the 500th line give
                    // f = 0.25 and bar = 0.1 + 0.25 × 0.88 = 0.32. An expected count of 0 is
                    // treated as 1.
                    float f = Math.min(1f, ++saved / (float) Math.max(1, expected));
                    progress.invoke(0.1f + f * 0.88f, "Extracting " + gameName + " game files (first launch only): " + saved);
                }
                tail.addLast(line);
                if (tail.size() > 6) tail.removeFirst();
            }
        } catch (Throwable e) {
            // A read failure kills hactool before rethrowing, so the process does not outlive the
            // dump.
            p.destroy();
            throw e;
        }
        int code;
        try {
            // Reached only after stdout hit end of stream, so the exit code comes from a process
            // that has finished its output.
            code = p.waitFor();
        } catch (InterruptedException e) {
            // An interruption kills hactool and surfaces as an IOException; dump's finally block
            // still removes the temp folder.
            p.destroy();
            throw new IOException(e);
        }
        // Any nonzero exit fails the stage: the whole six-line tail goes to the log, and only its
        // last line goes to the user.
        if (code != 0) {
            Log.e("GameInfo", "hactool exit " + code + ": " + String.join(" | ", tail));
            String last = tail.peekLast();
            throw new PrepareException(gameName, "Reading the game file failed (hactool exit " + code + ").\n" + (last == null ? "" : last));
        }
    }
}
