package com.sytanex.nebulos.core.ico;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;

import unnamed.CommonUtils;
import unnamed.FileTextKt;
import unnamed.Failure;
import unnamed.Nullability;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Storage wiring for the ico-pc core: links its save directories into the shared
 * save root and seeds a default `config.toml`.
 */
public final class IcoSetup {

    private static final String TAG = "IcoSetup";

    public static final IcoSetup INSTANCE = new IcoSetup();

    private IcoSetup() {
    }

    /** App-specific external files root; may be `null` if storage is unavailable. */
    public final File filesDir(Context context) {
        // Callers must handle null. A null value makes later mkdirs or symlink calls throw.
        return context.getExternalFilesDir(null);
    }

    /**
     * Link filesDir/memcard and filesDir/states to the core's directories under the
     * save root. A real directory in the way is moved into the save root first; a
     * link pointing elsewhere is replaced; a correct link is left alone. Each
     * failure is logged and does not stop the other link.
     * @param context Current Android context.
     * @param filesDir Directory that holds the links.
     */
    public final void linkSaves(Context context, File filesDir) {
        for (String name : ArraysKt.asList(new String[]{"memcard", "states"})) {
            try {
                File dest = SaveRoot.coreSubDir(context, "ico", name);
                File link = new File(filesDir, name);
                String target;
                try {
                    // Os.readlink throws for a missing path or a non-link, and both cases become
                    // null.
                    target = Os.readlink(link.getAbsolutePath());
                } catch (Throwable notALink) {
                    target = null;
                }
                // A link already pointing at dest is left untouched, so repeated calls do nothing.
                if (!Intrinsics.areEqual(target, dest.getAbsolutePath())) {
                    // Deleting the symlink removes only the link, not the directory it pointed to.
                    if (target != null) link.delete();
                    else if (link.isDirectory()) {
                        // Existing saves are moved into the save root before the directory is
                        // replaced by a link.
                        FileTextKt.moveContents(link, dest, false, 4);
                        if (!FilesKt.deleteRecursively(link)) {
                            Log.e(TAG,
                                    "could not move " + link.getPath() + ": leaving the saves where they are");
                            // Skips the symlink so saves that could not be moved stay reachable at
                            // their old path.
                            continue;
                        }
                    }
                    // The parent may not exist yet, and symlink fails without it.
                    filesDir.mkdirs();
                    // If a plain file sits at the link path, this throws. The failure is logged
                    // and the other name still runs.
                    Os.symlink(dest.getAbsolutePath(), link.getAbsolutePath());
                    Log.i(TAG, link.getPath() + " -> " + dest.getPath());
                }
            } catch (Throwable failure) {
                // Recovers the thrown cause from the Failure wrapper for logging.
                Throwable cause = Nullability.exceptionOrNull(new Failure(failure));
                if (cause != null) {
                    CommonUtils.logError4("linking ", name, " failed: ", cause, TAG);
                }
            }
        }
    }

    /**
     * Write the default `config.toml` into [filesDir] when (and only when) no copy
     * exists, so a user's edits are kept.
     * @param filesDir Directory that holds the config.
     */
    public final void seedConfig(File filesDir) {
        Object result;
        try {
            File config = new File(filesDir, "config.toml");
            // Any existing entry counts, even a directory, so user edits are never overwritten.
            if (config.exists()) return;
            filesDir.mkdirs();
            FilesKt.writeText(config,
                    """
                    version = 1
                    \n[video]
                    resolution = "2x"
                    upscaling = "fsr1"
                    upscaling_sharpness = 100
                    framerate = "60"
                    \n[gameplay]
                    stick_fix = true
                    """,
                    Charsets.UTF_8
            );
            result = Unit.INSTANCE;
        } catch (Throwable failure) {
            // Errors are logged rather than thrown, so setup continues without a config.
            result = new Failure(failure);
        }
        Throwable cause = Nullability.exceptionOrNull(result);
        if (cause != null) {
            CommonUtils.logError("seeding config.toml failed: ", cause, TAG);
        }
    }
}
