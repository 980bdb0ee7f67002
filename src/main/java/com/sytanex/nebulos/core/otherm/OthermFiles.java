/*
 * Turns a disc image path into an unpacked game directory, plus a runtime asset directory and a
 * host config file. prepare asks gameDir where DATA/ belongs and complete whether an earlier run
 * finished. Otherwise it extracts through OthermDisc into a DATA.part staging directory while a
 * reporter thread polls progress, checks sys/main.dol by SHA-256, renames staging into place and
 * writes otherm-dump.json with a file count last. runtimeDir re-copies bundled assets when their
 * build stamp changes, and writeConfig edits Config.toml line by line through set; failures reach
 * callers as PrepareException through fail.
 */
package com.sytanex.nebulos.core.otherm;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.PrepareException;

/**
 * Resolves the disc image into the DATA/ directory the host runs from,
 * extracting natively on first launch.
 */
public final class OthermFiles {
    private static final String TAG = "OthermFiles";
    public static final OthermFiles INSTANCE = new OthermFiles();

    /** SHA-256 of main.dol on the supported disc. */
    private static final String MAIN_DOL_SHA256 =
        "8aa8be89f491ddc70ba52efb42171140184c0ad25fe056b0e08e8eaa67841a22";
    // Free space the first extraction needs.
    private static final long NEEDED_BYTES = 7_600_000_000L;

    private OthermFiles() {}

    /**
     * Make DATA/ exist for {@code imagePath} and return it. First call
     * extracts the image (the long part); afterwards it returns at once. A
     * partial copy is discarded via a staging directory, so an interrupted
     * extraction cannot masquerade as a completed one.
     */
    @NonNull
    public File prepare(@NonNull String imagePath, @NonNull File filesDir,
            @NonNull Function2<Float, String, Unit> onProgress)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException,
                   PrepareException {
        File game = gameDir(imagePath, filesDir);
        // A finished earlier run returns here before the image is looked at, so the image need not
        // still exist once DATA/ is complete.
        if (complete(game)) return game;
        File image = new File(imagePath);
        if (!image.isFile())
            fail("The disc image is missing:\n" + imagePath);
        File dataDir = game.getParentFile();
        if (dataDir == null) fail("No folder for the game files.");
        // Made before the space check because File.getUsableSpace reports 0 for a path that does
        // not exist.
        dataDir.mkdirs();
        // The old DATA/ is deleted only after extraction into staging, so its size does not
        // count as free.
        if (dataDir.getUsableSpace() < NEEDED_BYTES)
            fail("Not enough free space: the first launch needs about 8 GB free on\n"
                + dataDir.getPath());
        File staging = new File(dataDir, "DATA.part");
        // Clears leftovers of an interrupted run so extraction starts into an empty staging
        // directory.
        FilesKt.deleteRecursively(staging);
        File manifest = new File(dataDir, "otherm-dump.json");
        // Removing the manifest first keeps complete() false from here on until the final write
        // succeeds, so a crash anywhere below forces a fresh extraction next time.
        manifest.delete();
        onProgress.invoke(0f, UNPACK_MESSAGE);
        AtomicBoolean extracting = new AtomicBoolean(true);
        long t0 = SystemClock.elapsedRealtime();
        // Started at once as a non-daemon thread named otherm-progress; it polls every 500 ms,
        // skips negative values (not extracting) and caps progress at 0.99, so extraction alone
        // never reports completion.
        Thread reporter = ThreadsKt.thread(true, false, null, "otherm-progress", -1, () -> {
            while (extracting.get()) {
                float p = OthermDisc.nativeExtractProgress();
                if (p >= 0f) onProgress.invoke(Math.min(p, 0.99f), UNPACK_MESSAGE);
                // An interrupt only cuts the sleep short; the loop ends when extracting turns
                // false.
                try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            }
            return Unit.INSTANCE;
        });
        String error;
        try {
            ParcelFileDescriptor copyFd = ParcelFileDescriptor.open(
                image, ParcelFileDescriptor.MODE_READ_ONLY);
            // After detachFd the ParcelFileDescriptor no longer closes the descriptor.
            int fd = copyFd.detachFd(); // native side owns the fd
            error = OthermDisc.nativeExtract(fd, staging.getAbsolutePath());
        } finally {
            extracting.set(false);
            reporter.interrupt();
            reporter.join();
        }
        if (error != null) { FilesKt.deleteRecursively(staging); fail("The disc image could not be unpacked:\n" + error); }
        // Check the unpacked main.dol against the supported revision before
        // moving the files into place.
        File dol = new File(staging, "sys/main.dol");
        // A missing main.dol and a hash mismatch are handled alike: staging is discarded before
        // failing.
        if (!dol.isFile() || !sha256(dol).equals(MAIN_DOL_SHA256)) {
            FilesKt.deleteRecursively(staging);
            fail("This disc is not the version the port was made from.\n"
                + "It needs Metroid: Other M, USA (R3OE01), revision 1.");
        }
        // The old DATA/ is removed only after the new copy is verified; staging sits beside it
        // under dataDir, so the rename stays on one volume.
        FilesKt.deleteRecursively(game);
        if (!staging.renameTo(game))
            fail("The unpacked game could not be moved into place:\n" + game.getPath());
        int files = 0;
        Iterator<File> it = FilesKt.walk(game, FileWalkDirection.TOP_DOWN).iterator();
        while (it.hasNext()) {
            // Counts regular files only, directories skipped; the check fires only if the count
            // wraps past Integer.MAX_VALUE.
            if (it.next().isFile() && ++files < 0)
                throw new ArithmeticException("Count overflow has happened.");
        }
        // Written last, and complete() requires its files value to be above zero.
        FilesKt.writeText(manifest, new JSONObject().put("files", files).toString(), Charsets.UTF_8);
        Log.i(TAG, "unpacked " + files + " files in "
            + ((SystemClock.elapsedRealtime() - t0) / 1000) + "s");
        return game;
    }

    /**
     * DATA/ for {@code imagePath}: on the storage volume holding the image
     * when that volume is writable, otherwise under {@code filesDir}.
     */
    @NonNull
    public File gameDir(@NonNull String imagePath, @NonNull File filesDir) {
        File volume = null;
        java.util.regex.Matcher storage = java.util.regex.Pattern
            .compile("^/storage/[0-9A-Fa-f-]+(?=/)").matcher(imagePath);
        if (storage.find()) volume = new File(storage.group());
        if (volume != null && volume.isDirectory() && volume.canWrite())
            return new File(volume, "Nebulos-gamedata/" + OthermCore.GAME_ID + "/DATA");
        return new File(filesDir, "Disc/DATA");
    }

    /**
     * Copy the bundled runtime assets into app storage unless the copy there
     * already carries the same build stamp, and return its directory.
     */
    @NonNull
    public File runtimeDir(@NonNull Context context) throws IOException {
        File runtime = new File(context.getFilesDir(), "otherm/runtime");
        InputStream in = context.getAssets().open("otherm_runtime/build.txt");
        String build;
        try (BufferedReader reader =
                 new BufferedReader(new InputStreamReader(in, Charsets.UTF_8), 8192)) {
            // Closing the reader also closes the asset stream, and the stamp is trimmed so a
            // trailing newline does not cause a mismatch.
            build = StringsKt.trim(TextStreamsKt.readText(reader)).toString();
        }
        File stamp = new File(runtime, "build.txt");
        if (stamp.isFile() && StringsKt.trim(FilesKt.readText(stamp, Charsets.UTF_8)).toString().equals(build))
            return runtime;
        // Deleting first drops files the new build no longer ships.
        FilesKt.deleteRecursively(runtime);
        copyAssets(context, "otherm_runtime", runtime);
        // The stamp goes last, so a copy cut short has no matching stamp and is redone on the next
        // call.
        FilesKt.writeText(stamp, build, Charsets.UTF_8);
        return runtime;
    }

    /**
     * Write the host's Config.toml under {@code appDataDir}, pointing it at
     * {@code discRoot} and turning off the launcher and the update check.
     * Values are TOML-quoted strings where needed.
     */
    public void writeConfig(@NonNull File appDataDir, @NonNull File discRoot) {
        File config = new File(appDataDir, "Config.toml");
        List<String> t = config.isFile()
            ? new ArrayList<>(FilesKt.readLines(config, Charsets.UTF_8)) : new ArrayList<>();
        // aspect_mode is seeded only when the file is missing or empty; the four keys below are
        // overwritten on every call.
        if (t.isEmpty()) set(t, "video", "aspect_mode", "2"); // only for a fresh config
        set(t, "video", "shader_compilation", quote("skip"));
        set(t, "paths", "dvd_root", quote(discRoot.getAbsolutePath()));
        set(t, "game", "show_launcher", "false"); // start the game directly
        set(t, "game", "check_updates", "false");
        appDataDir.mkdirs();
        // Lines are joined with "\n" and end with one trailing newline.
        FilesKt.writeText(config, t.stream()
            .collect(Collectors.joining("\n", "", "\n")), Charsets.UTF_8);
    }

    @NonNull
    private String quote(@NonNull String value) {
        // Backslashes are doubled before quotes are escaped, so /a"b becomes "/a\"b" without the
        // added backslash being doubled again.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Insert or replace {@code key} inside {@code [section]}. */
    public void set(@NonNull List<String> lines, @NonNull String section,
            @NonNull String key, @NonNull String value) {
        int header = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Section headers match after trimming, so indented headers are found.
            if (StringsKt.trim(lines.get(i)).toString().equals("[" + section + "]")) { header = i; break; }
        }
        // An absent section is appended at the end with its key as the only entry.
        if (header < 0) {
            lines.add("[" + section + "]");
            lines.add(key + " = " + value);
            return;
        }
        for (int i = header + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            // The search stops at the next header so a same-named key in a later section is never
            // touched.
            if (StringsKt.trim(line).toString().startsWith("[")) break;
            // Pattern.quote makes dots or brackets in key literal, and leading whitespace before
            // the key is allowed.
            if (line.matches(
                    "^\\s*" + java.util.regex.Pattern.quote(key) + "\\s*=.*")) {
                lines.set(i, key + " = " + value);
                return;
            }
        }
        // No match in the section: for ["[video]", "aspect_mode = 2"], setting shader_compilation
        // inserts it at index 1, straight after the header.
        lines.add(header + 1, key + " = " + value);
    }

    private boolean complete(@NonNull File game) {
        // Any failure (no manifest, bad JSON, no "files" key, null parent) counts as incomplete,
        // which sends prepare into a full extraction.
        try {
            JSONObject manifest =
                new JSONObject(FilesKt.readText(new File(game.getParentFile(), "otherm-dump.json"), Charsets.UTF_8));
            return new File(game, "sys/main.dol").isFile()
                && new File(game, "sys/boot.bin").isFile()
                && new File(game, "files").isDirectory()
                && manifest.getInt("files") > 0
                && new File(game, "files/rel/Release/game.rel").isFile(); // spot-check: the game files are really there
        } catch (Throwable t) { return false; }
    }

    private void copyAssets(@NonNull Context context, @NonNull String path, @NonNull File target)
            throws IOException {
        // Skipped so the stamp is written by runtimeDir only after every other asset has copied.
        if (path.equals("otherm_runtime/build.txt")) return; // build stamp, written by runtimeDir
        String[] children = context.getAssets().list(path);
        // An asset path with no children is treated as a file and streamed to target, creating
        // parent directories first.
        if (children == null || children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = context.getAssets().open(path);
            try (OutputStream out = new FileOutputStream(target)) {
                ByteStreamsKt.copyTo(in, out, 8192);
            } finally {
                in.close();
            }
            return;
        }
        target.mkdirs();
        for (String child : children) copyAssets(context, path + "/" + child, new File(target, child));
    }

    /**
     * Always throws, which prepare relies on, for example to use dataDir after its null check.
     */
    private void fail(@NonNull String why) throws PrepareException {
        throw new PrepareException(OthermCore.GAME_TITLE, why);
    }

    private static final String UNPACK_MESSAGE =
        "Unpacking the game from your disc image (first launch only, several minutes)";

    @NonNull
    private String sha256(@NonNull File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) >= 0) digest.update(buf, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving the 64-character form compared
        // against MAIN_DOL_SHA256.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

}
