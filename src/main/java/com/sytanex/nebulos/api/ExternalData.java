/*
 * Finds per-core data in native-dumps/<coreId> under the app's external files dir, or under the
 * internal files dir when there is no external one, and exposes the folder only while it contains
 * a .ready file. link symlinks each named, non-empty source file into a target directory, keeps
 * usable links or files already there, and returns the names that end up in place. note reads a
 * trimmed text file from the same folder. Both go through ready, so without the marker link
 * returns an empty list and note returns null.
 */
package com.sytanex.nebulos.api;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import unnamed.Failure;

/**
 * Data a core finds already on this device, under the app's external files dir.
 *
 * Files are symlinked into place rather than copied. A core's folder is only used once it
 * holds a `.ready` marker.
 */
public final class ExternalData {
    public static final int $stable = 0;
    private static final String TAG = "ExternalData";
    public static final ExternalData INSTANCE = new ExternalData();

    private ExternalData() {
        super();
    }

    public final File dir(Context context, String coreId) {
        // getExternalFilesDir returns null when shared storage is not available.
        File externalFilesDir = context.getExternalFilesDir(null);
        return new File(externalFilesDir == null ? context.getFilesDir() : externalFilesDir,
                "native-dumps/".concat(coreId));
    }

    public final List<String> link(Context context, String coreId, File targetDir, List<String> files) {
        File sourceDir = ready(context, coreId);
        if (sourceDir == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList<String> linked = new ArrayList<>();
        for (String fileName : files) {
            File sourceFile = new File(sourceDir, fileName);
            // File.length also returns 0 for a missing file, so absent and empty sources are
            // skipped in the same way.
            if (sourceFile.length() == 0L) {
                continue;
            }
            File targetFile = new File(targetDir, fileName);
            try {
                Object result;
                try {
                    // readlink fails when the target is missing or is not a symlink; that failure
                    // is turned into null just below.
                    result = Os.readlink(targetFile.getPath());
                } catch (Throwable readError) {
                    result = new Failure(readError);
                }
                if (result instanceof Failure) {
                    result = null;
                }
                String current = (String) result;
                // The link already points at this source and resolves to non-empty data, so
                // nothing needs to change.
                if (Intrinsics.areEqual(current, sourceFile.getPath()) && targetFile.length() > 0L) {
                    linked.add(fileName);
                    continue;
                }
                // A real, non-empty file already in place is kept as it is.
                if (current == null && targetFile.length() > 0L) {
                    linked.add(fileName);
                    continue;
                }
                // Any other link, or an empty file, is removed first, because symlink fails if the
                // target path already exists.
                targetFile.delete();
                targetDir.mkdirs();
                Os.symlink(sourceFile.getPath(), targetFile.getPath());
                Log.i(TAG, coreId + ": using " + fileName + " from the Mac (" + sourceFile.length() + " bytes)");
                linked.add(fileName);
            } catch (Throwable error) {
                Log.e(TAG, coreId + ": could not link " + fileName, error);
            }
        }
        return linked;
    }

    public final String note(Context context, String coreId, String fileName) {
        File dir = ready(context, coreId);
        if (dir != null) {
            File file = new File(dir, fileName);
            // A directory or a missing file at this path gives null rather than a read error.
            if (!file.isFile()) {
                file = null;
            }
            if (file != null) {
                // The file is read as UTF-8, and leading and trailing whitespace is removed.
                return StringsKt.trim(FilesKt.readText(file, Charsets.UTF_8)).toString();
            }
        }
        return null;
    }

    public final File ready(Context context, String coreId) {
        File dir = dir(context, coreId);
        if (new File(dir, ".ready").isFile()) {
            return dir;
        }
        return null;
    }
}
