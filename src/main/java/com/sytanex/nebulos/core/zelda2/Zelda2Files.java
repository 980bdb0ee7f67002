package com.sytanex.nebulos.core.zelda2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import unnamed.CloseableHelper;
import unnamed.RecompSaveData;

/**
 * Where the engine's files live, and building its game module from the player's ROM.
 */
/** @noinspection ALL*/
public final class Zelda2Files {
    public static final String INI = "config.ini";

    /** Name of the save file inside the saves directory. */
    public static final String SAVE_NAME = "zelda2.sav";

    public static final Zelda2Files INSTANCE = new Zelda2Files();

    /** Everything an engine needs to start: the ROM, its data directory, the save and the module. */
    public static final class Game {
        private final File rom;
        private final File data;
        private final File save;
        private final File module;

        public Game(File rom, File data, File save, File module) {
            this.rom = rom;
            this.data = data;
            this.save = save;
            this.module = module;
        }

        public File getRom() { return rom; }
        public File getData() { return data; }
        public File getSave() { return save; }
        public File getModule() { return module; }
    }
    private Zelda2Files() {}

    /** A message to show when the game cannot be prepared. */
    public static final class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }
    public File dataDir(Context context) {
        // Calls mkdirs every time; a directory that already exists is left as is.
        File dir = new File(context.getFilesDir(), "zelda2");
        dir.mkdirs();
        return dir;
    }

    /**
     * Get the engine ready to run: a data directory, a saves directory and a module built
     * from the ROM. The module is rebuilt only when the stamp no longer matches the app
     * install and the ROM file; onBuild is called before a build starts.
     * Throws a {@link Failure} whose message can be shown to the player.
     */
    public Game prepare(Context context, File rom, Function0<Unit> onBuild) throws PackageManager.NameNotFoundException, Failure, java.io.IOException, NoSuchAlgorithmException {
        // The existence and readability check comes first so the size and hash checks below can
        // read the file.
        if (!rom.isFile() || !rom.canRead()) {
            throw new Failure("The ROM could not be read.");
        }
        /* The size check is cheap; only a file of the right size gets hashed. */
        if (rom.length() != Zelda2Rom.SIZE || !(Zelda2Rom.INSTANCE.isSupported(FilesKt.readBytes(rom)))) {
            throw new Failure(Zelda2Rom.REFUSAL);
        }
        File data = dataDir(context);
        /* Without a saves link, keep the saves inside the data directory. */
        File saves = RecompSaveData.linkSaveDir(context, "zelda2", data, "saves", "saves");
        if (saves == null) {
            saves = new File(data, "saves");
            saves.mkdirs();
            Log.w("Zelda2Files", "saves link failed: saves stay in " + saves.getPath());
        }
        File module = new File(data, "libgame.so");
        File stamp = new File(data, "built-for.txt");
        /* The stamp ties the module to the app install and the ROM file it was built from;
           any change to either rebuilds it. */
        String built = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime + ":" + rom.length() + ":" + rom.lastModified() + ":" + rom.getPath();
        // A missing stamp compares as null and never equals built, so the module is always
        // rebuilt.
        if (!module.isFile() || !(Intrinsics.areEqual(stamp.isFile() ? FilesKt.readText(stamp, Charsets.UTF_8) : null, built))) {
            onBuild.invoke();
            // The stamp is removed before building and written only after build returns, so a
            // failed or interrupted build is retried on the next prepare.
            stamp.delete();
            build(context, rom, data, module);
            FilesKt.writeText(stamp, built, Charsets.UTF_8);
        }
        return new Game(rom, data, new File(saves, SAVE_NAME), module);
    }

    /**
     * Build the game module from the player's ROM into out, using the build files unpacked
     * from the app's assets.
     */
    private static void build(Context context, File rom, File data, File out) throws Failure, java.io.IOException {
        File work = new File(context.getCacheDir(), "zelda2build");
        // Leftovers from an earlier interrupted build are cleared first so they do not mix with
        // the freshly unpacked files.
        FilesKt.deleteRecursively(work);
        unpack(context.getAssets(), "zelda2build", work);
        // Removing the old module first means the isFile check after the build only sees output
        // from this build.
        out.delete();
        File lib = new File(context.getApplicationInfo().nativeLibraryDir, "libzelda2_main.so");
        long t0 = SystemClock.elapsedRealtime();
        String error;
        try {
            error = Zelda2Builder.build(rom.getPath(), new File(work, "game.toml").getPath(), new File(work, "cyc_seeds.txt").getPath(), new File(work, "include").getPath(), new File(work, "program_table.c").getPath(), new File(data, "build").getPath(), lib.getPath(), out.getPath());
        } finally {
            /* The unpacked build files are only needed during the build. */
            FilesKt.deleteRecursively(work);
        }
        // A null error alone is not taken as success; a missing output file also fails, with a
        // generic message.
        if (error != null || !out.isFile()) {
            throw new Failure(error != null ? error : "The game could not be built.");
        }
        Log.i("Zelda2Files", "game built in " + (SystemClock.elapsedRealtime() - t0) + " ms (" + out.length() + " bytes)");
    }

    private static void unpack(AssetManager assets, String from, File to) throws java.io.IOException {
        String[] list = assets.list(from);
        // A null listing is handled the same way as an empty one.
        if (list == null) {
            list = new String[0];
        }
        if (list.length == 0) {
            /* An asset that lists nothing is a file: copy it out. */
            InputStream in = assets.open(from);
            // Each stream is closed whether the copy succeeds or throws, and the original
            // throwable is rethrown.
            try {
                FileOutputStream out = new FileOutputStream(to);
                try {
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
        to.mkdirs();
        for (String f : list) {
            // Asset paths always use "/", for example "zelda2build/include" unpacks into
            // work/include.
            unpack(assets, (from + "/") + f, new File(to, f));
        }
    }
}
