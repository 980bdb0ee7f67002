/*
 * Links the saves folder inside the engine's home to Nebulos's per-core save directory with a
 * symlink, so the engine writes its saves straight into that directory. TwoshipFiles.prepare calls
 * link after the config is written, and TwoshipCore.register calls registerMigrations.
 */
package com.sytanex.nebulos.core.twoship;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import unnamed.CommonUtils;
import unnamed.Failure;
import unnamed.FileTextKt;
import unnamed.Nullability;

/**
 * Routes twoship's saves through Nebulos's per-core save space by linking the
 * engine's `saves` directory to it.
 */
public final class TwoshipSaveData {
    public static final TwoshipSaveData INSTANCE = new TwoshipSaveData();
    public static final String CORE_ID = "twoship";
    private static final String TAG = "NebulosSave";

    private TwoshipSaveData() {}

    public final File saveDir(Context context) {
        return SaveRoot.coreSubDir(context, CORE_ID, "Save");
    }

    private final boolean isSymlink(File file) {
        Object result;
        try {
            // readlink only succeeds on a symbolic link, so any error, whether from a missing
            // path, a plain file or a real directory, counts as not a link.
            Os.readlink(file.getPath());
            result = Boolean.TRUE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        return (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
    }

    /**
     * Replaces `home/saves` with a symlink to the save dir, first copying over
     * saves found there that the save dir lacks. A link that already points to
     * the save dir is left alone.
     */
    public final void link(Context context, File home) {
        File saveDir = saveDir(context);
        File link = new File(home, "saves");
        Object linked;
        try {
            // A readlink failure counts as not yet linked; a link that points anywhere other than
            // the save dir is replaced below.
            linked = Intrinsics.areEqual(Os.readlink(link.getPath()), saveDir.getPath());
        } catch (Throwable th) {
            linked = new Failure(th);
        }
        Object result;
        try {
            if ((Boolean) (linked instanceof Failure ? Boolean.FALSE : linked)) {
                return;
            }
            // isDirectory and exists follow links, so isSymlink tells a real folder, whose saves
            // are copied over, apart from a link to another folder or a dangling link, which is
            // only removed.
            if (link.isDirectory() && !isSymlink(link)) {
                File[] listFiles = link.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        File target = new File(saveDir, file.getName());
                        // Entries already in the save dir are kept: a same-named entry in the old
                        // folder is not copied and is deleted together with the folder.
                        if (!target.exists()) {
                            FileTextKt.copyRecursively(file, target, false, 6);
                        }
                    }
                }
                FilesKt.deleteRecursively(link);
            } else if (link.exists() || isSymlink(link)) {
                link.delete();
            }
            Os.symlink(saveDir.getPath(), link.getPath());
            result = Log.i(TAG, "twoship saves: " + link.getPath() + " -> " + saveDir.getPath());
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // A failure in copying, deleting or creating the symlink is logged here and not rethrown,
        // so the caller continues.
        Throwable failure = Nullability.exceptionOrNull(result);
        if (failure != null) {
            CommonUtils.logError("save link failed: ", failure, TAG);
        }
    }

    public final void registerMigrations() {
    }
}
