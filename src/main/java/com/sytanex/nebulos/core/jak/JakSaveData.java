package com.sytanex.nebulos.core.jak;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;

import unnamed.CommonUtils;

/**
 * Points OpenGOAL's save directory at Nebulos's save dir for this core through the
 * OPENGOAL_SAVE_DIR environment variable.
 */
public final class JakSaveData {
    /**
     * Key passed to SaveRoot.coreDir to select this core's save directory.
     */
    public static final String CORE_ID = "jak";

    /** Save-dir override environment variable. */
    public static final String ENV_SAVE_DIR = "OPENGOAL_SAVE_DIR";
    private static final String TAG = "NebulosSave";
    public static final JakSaveData INSTANCE = new JakSaveData();

    private JakSaveData() {
    }

    /** Nebulos's save directory for this core. */
    public final File saveDir(Context context) {
        return SaveRoot.coreDir(context, CORE_ID);
    }

    /**
     * Exports the save directory as OPENGOAL_SAVE_DIR and returns it.
     */
    public final File prepare(Context context) {
        File dir = saveDir(context);
        try {
            // With overwrite set to true, any existing value is replaced. Only reads of the
            // variable made after this call see the new path.
            Os.setenv(ENV_SAVE_DIR, dir.getAbsolutePath(), true);
        } catch (Throwable t) {
            // A failed setenv is logged but not rethrown, and the directory is still returned.
            CommonUtils.logError("setenv failed: ", t, TAG);
        }
        Log.i(TAG, "jak saves: " + dir.getAbsolutePath());
        return dir;
    }
}
