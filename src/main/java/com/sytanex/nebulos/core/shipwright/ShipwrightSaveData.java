package com.sytanex.nebulos.core.shipwright;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.CommonUtils;
import unnamed.FileTextKt;

/**
 * the core's save wiring: Ship of Harkinian's Save folder is a symlink into
 * the managed save directory.
 */
public final class ShipwrightSaveData {
    public static final ShipwrightSaveData INSTANCE = new ShipwrightSaveData();
    public static final String CORE_ID = "shipwright";
    private static final String TAG = "NebulosSave";

    private ShipwrightSaveData() {}

    /** the managed save directory of this core. */
    @NonNull
    public File saveDir(@NonNull Context context) {
        return SaveRoot.coreSubDir(context, CORE_ID, "Save");
    }

    /** this core registers no save migrations. */
    public void registerMigrations() {}

    /**
     * points engineRoot/Save at {@link #saveDir} with a symlink. A real
     * directory found at the link location is merged in first (files already
     * in the save dir are kept) and then removed; failures are only logged.
     */
    public void link(@NonNull Context context, @NonNull File engineRoot) {
        File real = saveDir(context);
        File link = new File(engineRoot, "Save");
        try {
            boolean linked;
            try {
                // readlink throws when the path is missing or not a symlink; both count as not
                // linked.
                linked = Intrinsics.areEqual(Os.readlink(link.getPath()), real.getPath());
            } catch (Throwable e) {
                linked = false;
            }
            // Already pointing at the save dir, so repeated calls change nothing.
            if (linked) return;
            // isDirectory follows links, so the isSymlink check keeps a link to some other
            // directory from being merged and deleted.
            if (link.isDirectory() && !isSymlink(link)) {
                // migrate a real dir found in place: merge files in
                File[] kids = link.listFiles();
                if (kids != null)
                    for (File kid : kids) {
                        File into = new File(real, kid.getName());
                        // Files already in the save dir win; an existing name is never
                        // overwritten.
                        if (!into.exists()) FileTextKt.copyRecursively(kid, into, false, 6);
                    }
                FilesKt.deleteRecursively(link);
            } else if (link.exists() || isSymlink(link)) {
                // A wrong link or a plain file must go, because symlink fails while the path
                // exists.
                link.delete();
            }
            Os.symlink(real.getPath(), link.getPath());
            Log.i(TAG, "shipwright saves: " + link.getPath() + " -> " + real.getPath());
        } catch (Throwable e) {
            // Failures are only logged, so prepare continues even without a save link.
            CommonUtils.logError("save link failed: ", e, TAG);
        }
    }

    private boolean isSymlink(@NonNull File file) {
        try {
            Os.readlink(file.getPath());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

}
