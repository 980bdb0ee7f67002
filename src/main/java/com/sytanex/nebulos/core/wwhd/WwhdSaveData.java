/*
 * Resolves the folders the wwhd core uses for game files, code and shader caches, save data and
 * save states, and hands the state folder to native code through an environment variable. baseDir
 * prefers app-specific external storage, and gameDir nests under it. The two caches live under the
 * no-backup directory, and the save and state folders come from SaveRoot.coreSubDir. prepare sets
 * WWHD_STATE_DIR and then logs both save paths.
 */
package com.sytanex.nebulos.core.wwhd;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;

import unnamed.Failure;
import unnamed.Nullability;
import unnamed.CommonUtils;
import kotlin.Unit;

public final class WwhdSaveData {
    public static final WwhdSaveData INSTANCE;
    private static final String TAG = "NebulosSave";
    public static final String CORE_ID = "wwhd";

    private WwhdSaveData() {
    }

    /**
     * Falls back to internal files storage when getExternalFilesDir returns null, which it does
     * when shared storage is unavailable; mkdirs runs on every call, so the folder exists when
     * returned.
     */
    public final File baseDir(Context context) {
        File dir = context.getExternalFilesDir("wwhd");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "wwhd");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Only the parent wwhd folder is created here; codecache itself is returned without being
     * made, unlike the folder from shaderCacheDir.
     */
    public final File codeDir(Context context) {
        File dir = new File(new File(context.getNoBackupFilesDir(), "wwhd"), "codecache");
        File parentFile = dir.getParentFile();
        if (parentFile == null) {
            return dir;
        }
        parentFile.mkdirs();
        return dir;
    }

    public final File shaderCacheDir(Context context) {
        File it = new File(new File(context.getNoBackupFilesDir(), "wwhd"), "shadercache");
        it.mkdirs();
        return it;
    }

    public final File stateDir(Context context) {
        return SaveRoot.coreSubDir(context, "wwhd", "states");
    }

    public final File saveDir(Context context) {
        return SaveRoot.coreSubDir(context, "wwhd", "save");
    }

    /**
     * The game folder itself is not created, though baseDir creates its parent.
     */
    public final File gameDir(Context context) {
        return new File(baseDir(context), "game");
    }

    public final void prepare(Context context) {
        File stateDir = stateDir(context);
        // The native side reads the save-state folder from this variable.
        Object result;
        // Overwrite is true, so an earlier value is replaced; any failure is caught as a Failure
        // and only logged, so prepare does not throw from setenv.
        try {
            Os.setenv("WWHD_STATE_DIR", stateDir.getAbsolutePath(), true);
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable error = Nullability.exceptionOrNull(result);
        if (error != null) {
            CommonUtils.logThrowable("setenv failed: ", error, TAG);
        }
        StringBuilder message = new StringBuilder("wwhd save=").append(saveDir(context).getAbsolutePath()).append(" states=");
        message.append(stateDir.getAbsolutePath());
        Log.i(TAG, message.toString());
    }

    static {
        INSTANCE = new WwhdSaveData();
    }
}
