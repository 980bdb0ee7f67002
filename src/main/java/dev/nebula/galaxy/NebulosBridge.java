/*
 * Turns a picked file into the game pak through the native Importer, then records the install in
 * two property files. install builds into a temporary file beside the pak, renames it into place,
 * then writes a version marker and an install description. installed checks for the pak and a
 * marker whose store version matches the importer's current one. When that check fails, it tries
 * to link a pak from external data whose stored version matches, and writes the same two files.
 * Nothing is held in memory between calls; all state lives in files under the game data directory.
 */
package dev.nebula.galaxy;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.sytanex.nebulos.api.ExternalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

/** Installs the game pak through the Nebulos importer and keeps its install markers. */
public final class NebulosBridge {
    /**
     * The boolean this returns is passed straight back to the importer's own callback in install.
     */
    public interface Progress {
        boolean update(long step, long total);
    }

    private NebulosBridge() {}

    public static File dataDir(Context ctx) { return GameFiles.data(ctx); }

    /** Nebulos id of a picked file, or null when it cannot be read. */
    public static String identify(File picked) {
        // try-with-resources closes the descriptor as soon as Importer.identify returns, so the
        // raw fd number is only valid during that call.
        try (var pfd = ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY)) {
            return Importer.identify(pfd.getFd());
        } catch (IOException e) {
            // An IOException from opening or closing, such as a missing file, gives null rather
            // than an exception.
            return null;
        }
    }

    /** Builds the game pak from a picked file and writes the install markers. Returns null
     *  on success, else an error message. */
    public static String install(Context ctx, File picked, String galaxyId, Progress progress) {
        // The parent directory is made first because the temp file is created in it; keeping tmp
        // beside the pak keeps the later renameTo within one directory.
        var dir = GameFiles.pak(ctx).getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) return "Could not make " + dir;
        var tmp = new File(dir, "game.pak.new");
        // Removes any leftover game.pak.new so the importer starts from an empty path.
        tmp.delete();
        try (var pfd = ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // Adapts the caller's Progress to the importer's separate Progress type; a null
            // progress throws only when the importer first calls update.
            String err = Importer.build(pfd.getFd(), tmp.getPath(), new Importer.Progress() {
                @Override
                public boolean update(long step, long total) {
                    return progress.update(step, total);
                }
            });
            // A non-null string from build is an error message; the partial tmp is deleted and the
            // message becomes install's result.
            if (err != null) {
                tmp.delete();
                return err;
            }
            var pak = GameFiles.pak(ctx);
            // The old pak is deleted before the rename, so if renameTo then fails there is no pak
            // and installedHere reports false.
            pak.delete();
            if (!tmp.renameTo(pak)) return "Could not name game.pak";
            // The marker's storeVersion is what installedHere compares later; a null galaxyId is
            // stored as an empty string because Properties rejects null values.
            var manifest = new Properties();
            manifest.setProperty("gameId", galaxyId != null ? galaxyId : "");
            manifest.setProperty("storeVersion", String.valueOf(Importer.storeVersion()));
            manifest.setProperty("installedAt", String.valueOf(System.currentTimeMillis()));
            try (var out = new FileOutputStream(marker(ctx))) {
                manifest.store(out, null);
            }
            // Written after the marker; an IOException here still returns an error string, while
            // the pak and marker already written stay in place.
            try (var out = new FileOutputStream(GameFiles.install(ctx))) {
                Properties props = new Properties();
                props.setProperty("gameId", galaxyId != null ? galaxyId : "");
                props.setProperty("title", "Super Mario Galaxy");
                props.setProperty("format", "");
                props.setProperty("source", picked.getName());
                props.setProperty("bytes", String.valueOf(pak.length()));
                props.setProperty("installedAt", String.valueOf(System.currentTimeMillis()));
                props.store(out, null);
            }
            return null;
        } catch (IOException e) {
            // Also reached when writing either property file fails; after a successful rename tmp
            // no longer exists, so the delete does nothing.
            tmp.delete();
            return e.toString();
        }
    }

    /** Whether a pak of the current store version is installed, linking one from Nebulos'
     *  external data when there is none here yet. */
    public static boolean installed(Context ctx) {
        // && binds tighter than ||: a valid local pak answers true at once, otherwise linkMac runs
        // and only on its success is the freshly written marker checked again.
        return installedHere(ctx) || linkMac(ctx) && installedHere(ctx);
    }

    /**
     * True only when game.pak is a file and the marker's storeVersion equals the importer's
     * version as decimal text; a missing or unreadable marker counts as not installed, so a new
     * importer version means a reinstall.
     */
    private static boolean installedHere(Context ctx) {
        if (!GameFiles.pak(ctx).isFile()) return false;
        var manifest = new Properties();
        try (var in = new FileInputStream(marker(ctx))) {
            manifest.load(in);
            var version = manifest.getProperty("storeVersion");
            return String.valueOf(Importer.storeVersion()).equals(version);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any Throwable, including errors thrown by the external data library, gives false.
     */
    private static boolean linkMac(Context ctx) {
        try {
            var external = ExternalData.INSTANCE;
            if (external.ready(ctx, "galaxy") == null) return false;
            var mac = external.note(ctx, "galaxy", ".store-version");
            // The version is checked before anything local is touched, so a mismatched external
            // store leaves the existing files alone.
            if (mac == null || !mac.equals(String.valueOf(Importer.storeVersion()))) return false;
            var pak = GameFiles.pak(ctx);
            if (!pak.getParentFile().isDirectory() && !pak.getParentFile().mkdirs()) return false;
            // The existing pak is removed so link can place one under that name; success is judged
            // only by "game.pak" appearing in the list link returns.
            pak.delete();
            if (!external.link(ctx, "galaxy", pak.getParentFile(),
                            Collections.singletonList("game.pak")).contains("game.pak"))
                return false;
            var manifest = new Properties();
            manifest.setProperty("gameId", "RMGE01");
            // The note's text, which the check above made equal to the importer version, so
            // installedHere accepts it on the recheck.
            manifest.setProperty("storeVersion", mac);
            manifest.setProperty("installedAt", String.valueOf(System.currentTimeMillis()));
            try (var out = new FileOutputStream(marker(ctx))) {
                manifest.store(out, null);
            }
            Properties props = new Properties();
            props.setProperty("gameId", "RMGE01");
            props.setProperty("title", "Super Mario Galaxy");
            props.setProperty("format", "");
            props.setProperty("source", "the Mac builder");
            props.setProperty("bytes", String.valueOf(pak.length()));
            props.setProperty("installedAt", String.valueOf(System.currentTimeMillis()));
            try (var out = new FileOutputStream(GameFiles.install(ctx))) {
                props.store(out, null);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Path of the version marker that install and linkMac write and installedHere reads.
     */
    private static File marker(Context ctx) {
        return new File(GameFiles.data(ctx), "game/nebulos-install.properties");
    }

    public static File savesDir(Context ctx) {
        return GameFiles.savesIn(GameFiles.data(ctx));
    }
}
