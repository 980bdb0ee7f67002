/*
 * Prepares a game for a core in three steps. It finds or creates an extracted dump under the app's
 * files directory, running the given dumper only when no complete earlier dump exists. It then
 * reads the game version from the dump JSON and maps it to a per-core version folder, and mirrors
 * the dump's exefs into that folder, copying again only when the source's newest modification time
 * changes. Finally it records where the romfs lives in a romfs.link file. totkFolder is one
 * possible version mapper, and latestFileStamp supplies the modification stamp.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class GameDumpLoader {
    public static final GameDumpLoader INSTANCE = new GameDumpLoader();

    /**
     * Throws PrepareException when versionMapper rejects the game's version, or when no reusable
     * dump exists and the game file is missing.
     */
    public static PreparedGame prepareGame(Context context, String coreDir, String dumpKey, String gamePath, Function1<String, String> versionMapper, String gameName, GameDumper dumper, Function2<Float, String, Unit> progress)
            throws IOException, JSONException, PrepareException {
        File filesDir;
        File[] listFiles;
        context.getClass();
        dumper.getClass();
        File parentFile = context.getExternalFilesDir(null);
        if (parentFile != null) {
            // If the external directory is a non-directory or can't be created, it is dropped and
            // the internal files directory is used instead.
            if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                parentFile = null;
            }
            filesDir = parentFile != null ? parentFile : context.getFilesDir();
        } else {
            filesDir = context.getFilesDir();
        }
        File dumpDir = new File(new File(filesDir, "native-dumps"), dumpKey);
        JSONObject json = null;
        // An earlier dump is reused only when it is complete.
        try {
            File dumpFile = new File(dumpDir, "nebulos-dump.json");
            // A dump JSON that fails to parse is swallowed here and leaves json null, so the game
            // is dumped again.
            if (dumpFile.exists() && new File(dumpDir, "exefs/main").exists() && new File(dumpDir, "romfs").isDirectory()) {
                json = new JSONObject(FilesKt.readText(dumpFile, Charsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        if (json == null) {
            if (StringsKt.isBlank(gamePath) || !new File(gamePath).exists()) {
                throw new PrepareException(gameName, "The game file is missing:\n" + gamePath);
            }
            progress.invoke(Float.valueOf(Float.NaN), "Preparing " + gameName + " game files (first launch only)");
            json = dumper.dump(context, gamePath, dumpDir, gameName, progress);
            // A failed write is ignored; with no nebulos-dump.json on disk, the next call will run
            // the dumper again.
            try {
                File dumpFile = new File(dumpDir, "nebulos-dump.json");
                FilesKt.writeText(dumpFile, json.toString(), Charsets.UTF_8);
            } catch (Throwable ignored) {
            }
        }
        // optString yields an empty string for a missing key, so the mapper may receive "" when
        // neither field exists.
        String version = json.optString("displayVersion");
        if (StringsKt.isBlank(version)) {
            version = json.optString("version");
        }
        String mappedVersion = versionMapper.invoke(version);
        if (mappedVersion == null) {
            throw new PrepareException(gameName, gameName + " " + version + " is not supported by this core.\n(See the core's README for the supported versions.)");
        }
        // The version folder is always under the internal files directory, even when the dump
        // lives on external storage.
        File versionDir = new File(new File(context.getFilesDir(), coreDir), mappedVersion);
        versionDir.mkdirs();
        File extractedDir = new File(versionDir, "extracted");
        extractedDir.mkdirs();
        File exefsSrc = new File(dumpDir, "exefs");
        File exefsDst = new File(extractedDir, "exefs");
        // The copied exefs is kept while its stamp matches the newest source file.
        boolean upToDate = false;
        // The stamp is compared only when the destination exefs already has entries; an empty or
        // missing destination is always recopied.
        if (exefsDst.isDirectory() && (listFiles = exefsDst.listFiles()) != null && listFiles.length != 0) {
            String currentStamp = latestFileStamp(exefsSrc);
            File stampFile = new File(extractedDir, ".exefs-stamp");
            String savedStamp = stampFile.exists() ? StringsKt.trim(FilesKt.readText(stampFile, Charsets.UTF_8)).toString() : null;
            upToDate = Intrinsics.areEqual(currentStamp, savedStamp);
        }
        if (!upToDate) {
            // The old copy is wiped first so that files removed from the source don't linger in
            // the destination.
            FilesKt.deleteRecursively(exefsDst);
            exefsDst.mkdirs();
            File[] fileArray = exefsSrc.listFiles();
            if (fileArray != null) {
                int i = 0;
                int size = fileArray.length;
                while (i < size) {
                    File it = fileArray[i];
                    i++;
                    // Only direct children are copied, overwriting existing targets; Kotlin's
                    // copyTo creates a subdirectory without its contents.
                    FilesKt.copyTo(it, new File(exefsDst, it.getName()), true, 8192);
                }
            }
            File stampFile = new File(extractedDir, ".exefs-stamp");
            String stamp = latestFileStamp(exefsSrc);
            // With no readable source entries the stamp is written as "", which never equals the
            // null stamp computed for such a source, so the up-to-date check can't match it later.
            if (stamp == null) {
                stamp = "";
            }
            FilesKt.writeText(stampFile, stamp, Charsets.UTF_8);
        }
        File romOverride = new File(dumpDir, "romfs.override");
        String romfsPath = null;
        // romfs.override may redirect the romfs to another path, but only when the trimmed path
        // names an existing directory; otherwise the dump's own romfs folder is used.
        if (romOverride.isFile()) {
            String redirect = StringsKt.trim(FilesKt.readText(romOverride, Charsets.UTF_8)).toString();
            if (redirect != null && new File(redirect).isDirectory()) {
                romfsPath = redirect;
            }
        }
        if (romfsPath == null) {
            romfsPath = new File(dumpDir, "romfs").getAbsolutePath();
        }
        // The link is rewritten on every call, so a removed or invalid override takes effect on
        // the next launch.
        FilesKt.writeText(new File(extractedDir, "romfs.link"), romfsPath, Charsets.UTF_8);
        // The returned version is the raw one read from the dump, not the mapped folder name.
        return new PreparedGame(versionDir, version);
    }

    /**
     * Tears of the Kingdom's version folder: 1.0.0 is the base folder "", a later x.y.z goes to
     * "v" plus its digits (1.2.1 to "v121"); anything else is not supported (null).
     */
    public static String totkFolder(String version) {
        String v = version.trim();
        if (v.equals("1.0.0")) return "";
        // Leading and trailing spaces are trimmed first: " 1.1.0 " gives "v110", while "1.2" or
        // "1.2.1b" fail the pattern and give null.
        return v.matches("\\d+\\.\\d+\\.\\d+") ? "v" + v.replace(".", "") : null;
    }

    /**
     * Returns the largest lastModified of the direct children as a decimal string, for example
     * "3000" for children stamped 1000, 3000 and 2000. It returns null when the path is not a
     * listable directory or when it is empty.
     */
    public static String latestFileStamp(File file) {
        File[] fileArray = file.listFiles();
        if (fileArray == null) {
            return null;
        }
        Long latest = null;
        // An empty listing leaves latest null, so an empty directory is treated the same as a
        // missing one.
        if (!(fileArray.length == 0)) {
            long modified = fileArray[0].lastModified();
            int i = 1;
            int end = fileArray.length - 1;
            if (1 <= end) {
                while (true) {
                    long modified2 = fileArray[i].lastModified();
                    if (modified < modified2) {
                        modified = modified2;
                    }
                    if (i == end) {
                        break;
                    }
                    i++;
                }
            }
            latest = Long.valueOf(modified);
        }
        if (latest != null) {
            return String.valueOf(latest.longValue());
        }
        return null;
    }
}
