package dev.nebula.galaxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

// Where this application keeps its files, within its private storage.
final class GameFiles
{
    public static File install(Context context)
    {
        return new File(data(context), "game/install.properties");
    }

    public static boolean installed(Context context)
    {
        // Both the install record and the pak must be present.
        return install(context).isFile()
            && pak(context).isFile();
    }

    static final String CONTROLS = "controls";
    static final String CONTROLS_OPACITY = "opacity";
    static final String CONTROLS_HAPTICS = "haptics";

    // Where the controls keep their preferences.
    public static SharedPreferences controls(Context context)
    {
        return context.getSharedPreferences(CONTROLS, Context.MODE_PRIVATE);
    }

    private GameFiles()
    {
    }

    static final String LAUNCHER = "launcher";
    private static final String LAUNCHER_CARRIED = "carriedOver";
    // The keys carried over from the controls store on the first read.
    private static final String[] LAUNCHER_KEYS = { "gpuDriver", "launchedAt" };

    // Where the launcher keeps its preferences. The first time it is read,
    // the launcher's keys are copied over from the controls store.
    public static SharedPreferences launcher(Context context)
    {
        SharedPreferences store = context.getSharedPreferences(LAUNCHER,
                Context.MODE_PRIVATE);
        // The flag is written in the same commit as the copied keys, so the carry-over happens
        // once.
        if (store.getBoolean(LAUNCHER_CARRIED, false))
            return store;

        Map<String, ?> old = controls(context).getAll();
        SharedPreferences.Editor edit = store.edit();
        for (String key : LAUNCHER_KEYS)
        {
            // Keys missing from the controls store, or held there as any type other than String or
            // Long, are not copied. The controls store keeps its own copies.
            Object value = old.get(key);
            if (value instanceof String)
                edit.putString(key, (String)value);
            else if (value instanceof Long)
                edit.putLong(key, (Long)value);
        }
        edit.putBoolean(LAUNCHER_CARRIED, true).commit();
        return store;
    }

    public static File pak(Context context)
    {
        return new File(data(context), "game/game.pak");
    }

    public static File saves(Context context)
    {
        return savesIn(data(context));
    }

    // The saves tree under the given directory.
    public static File savesIn(File data)
    {
        File saves = new File(data, "saves");
        File nand = new File(data, "nand");

        // An older "nand" folder is renamed to "saves"; if that fails, the
        // old folder is used as it is.
        if (!saves.exists()
            && nand.isDirectory()
            && !nand.renameTo(saves))
        {
            Log.e(GameFiles.class.getSimpleName(),
                    "the saves folder could not be renamed from nand; using "
                    + nand.getPath());
            return nand;
        }
        return saves;
    }

    public static File data(Context context)
    {
        return context.getFilesDir();
    }

    // A marker whose presence asks for the next run to be recorded.
    public static File recordNextRunFile(Context context)
    {
        return new File(data(context), "record-next-run");
    }

    public static boolean recordNextRun(Context context)
    {
        return recordNextRunFile(context).isFile();
    }

    // Creates or removes the marker. False when the filesystem would not.
    public static boolean setRecordNextRun(Context context, boolean record)
    {
        return setFlag(recordNextRunFile(context), record);
    }

    // Creates or removes a flag file, reporting whether the state now matches
    // the ask.
    public static boolean setFlag(File flag, boolean on)
    {
        try
        {
            // createNewFile returns false for an existing file, so isFile counts that as success;
            // a directory of that name fails. Deleting a file already gone counts as success too.
            return on ? (flag.createNewFile() || flag.isFile())
                    : (flag.delete() || !flag.exists());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static File lastError(Context context)
    {
        return new File(data(context), "last_error.txt");
    }

    public static File log(Context context)
    {
        return new File(data(context), "logs/game.log");
    }

    // The mods shipped as assets, unpacked into a directory each time the
    // package changes.
    //
    // Null when there are none or when unpacking failed.
    public static File shippedMods(Context context)
    {
        try
        {
            File dir = new File(context.getNoBackupFilesDir(), "shipped-mods");
            File done = new File(dir, ".unpacked");

            // lastUpdateTime changes with every install or update, which is what triggers a fresh
            // unpack.
            String version = String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime);

            String[] present = context.getAssets().list("mods");
            // With no mods shipped, an earlier unpacked directory is left on disk but not
            // returned.
            if (present == null || present.length == 0)
                return null;

            // Keyed on the package's update time. The stamp is written last,
            // so an interrupted unpack is redone on the next attempt.
            if (done.isFile() && version.equals(new String(
                    java.nio.file.Files.readAllBytes(done.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)))
                return dir;

            // This also removes the stamp. A leftover subdirectory that is not empty cannot be
            // deleted and aborts the unpack.
            File[] stale = dir.listFiles();
            if (stale != null)
                for (File old : stale)
                    if (!old.delete())
                        // Unpacking over a leftover file would mix two
                        // different sets of mods
                        throw new IOException("could not remove " + old.getPath());

            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("could not make " + dir.getPath());

            byte[] buffer = new byte[65536];
            for (String name : present)
            {
                // Only .luma files are copied; if there are none, the empty directory is still
                // stamped and returned.
                if (!name.endsWith(".luma"))
                    continue;

                // Copied under a .part name and renamed once complete.
                File target = new File(dir, name + ".part");
                try (InputStream in = context.getAssets().open("mods/" + name);
                     OutputStream out = new FileOutputStream(target))
                {
                    for (int n; (n = in.read(buffer)) > 0;)
                        out.write(buffer, 0, n);
                }

                // The directory was just emptied, so the final name is free.
                if (!target.renameTo(new File(dir, name)))
                    throw new IOException("could not name " + name);
            }

            // Written only after every rename, so a stamp matching the version means a complete
            // set.
            java.nio.file.Files.write(done.toPath(),
                    version.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return dir;
        }
        catch (IOException | PackageManager.NameNotFoundException e)
        {
            // Degrades to no shipped mods; the log records that it did
            Log.e(GameFiles.class.getSimpleName(),
                    "the mods that come with the app were not unpacked: " + e);
            return null;
        }
    }

}
