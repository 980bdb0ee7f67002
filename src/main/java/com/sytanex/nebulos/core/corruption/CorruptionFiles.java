/*
 * Prepares the core's working directory under external app storage, falling back to internal
 * storage. The bundled "corruption" asset tree is copied there only when a version marker changes,
 * and portable.txt and UserData are then ensured. seedMii places a default Mii database from the
 * staged game library, and saveRoot names the save folder. Each public method rethrows any failure
 * unchecked through rethrow.
 */
package com.sytanex.nebulos.core.corruption;

import android.content.Context;

import com.sytanex.nebulos.api.StagedGameLibrary;
import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import unnamed.Unreachable;

public final class CorruptionFiles {

    public static final CorruptionFiles INSTANCE = new CorruptionFiles();

    private static final String DATA_VERSION = "3";

    private CorruptionFiles() {
    }

    public File prepare(Context context) {
        try {
            File root = context.getExternalFilesDir(null);
            if (root == null) root = context.getFilesDir();
            File dir = new File(root, "corruption");
            dir.mkdirs();

            File marker = new File(dir, ".data-version");
            // The marker joins DATA_VERSION with the package's lastUpdateTime, for example "3
            // 12345". Either raising the constant or updating the app then changes it and forces a
            // fresh copy.
            String version = DATA_VERSION + " " + context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;

            // An unreadable or missing marker counts as no installed data.
            String stored;
            try {
                stored = FilesKt.readText(marker, Charsets.UTF_8);
            } catch (Throwable e) {
                stored = null;
            }
            // Intrinsics.areEqual accepts a null stored value. The marker is written only after
            // copy returns, so a copy that fails partway keeps the old marker and is retried on
            // the next call. Copying overwrites files but never deletes ones no longer in the
            // assets.
            if (!Intrinsics.areEqual(stored, version)) {
                copy(context, "corruption", dir);
                FilesKt.writeText(marker, version, Charsets.UTF_8);
            }

            File noUpdate = new File(dir, "portable.txt");
            // The file is created empty only when absent, so any existing content is kept.
            if (!noUpdate.exists()) FilesKt.writeText(noUpdate, "", Charsets.UTF_8);
            new File(dir, "UserData").mkdirs();
            return dir;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public File saveRoot(Context context) {
        return SaveRoot.coreSubDir(context, "corruption", "save");
    }

    public void seedMii(Context context, File dir) {
        try {
            File target = new File(dir, "shared2/menu/FaceLib/RFL_DB.dat");
            // An existing database is never replaced, including one the user changed.
            if (target.exists()) return;

            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            // Copying goes to a ".part" file that is renamed at the end. An interrupted copy
            // therefore never leaves a partial RFL_DB.dat, which the exists check above would
            // otherwise accept forever.
            File part = new File(target.getPath() + ".part");

            File source = StagedGameLibrary.INSTANCE.extra(context, CorruptionCore.INSTANCE.getId(), "RFL_DB.dat");
            if (!source.isFile()) {
                // A missing source ends the set-up with this message (Unreachable.report throws).
                Unreachable.report("The default Mii is not on this device yet: build the game with the Nebulos Builder");
                return;
            }
            try (FileInputStream in = new FileInputStream(source);
                    FileOutputStream out = new FileOutputStream(part)) {
                ByteStreamsKt.copyTo(in, out, 8192);
            }
            // renameTo reports failure only through its false return, so that case has to be
            // turned into an error here.
            if (!part.renameTo(target)) {
                Unreachable.report("Could not add the default Mii");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so an asset with no children is
     * opened and streamed to target as a file. Otherwise a directory is made and each child is
     * copied recursively. An asset path that is neither a file nor a directory makes open throw
     * IOException.
     */
    private void copy(Context context, String asset, File target) throws IOException {
        String[] children = context.getAssets().list(asset);
        if (children == null) children = new String[0];
        if (children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = context.getAssets().open(asset);
                    FileOutputStream out = new FileOutputStream(target)) {
                ByteStreamsKt.copyTo(in, out, 8192);
            }
            return;
        }
        target.mkdirs();
        for (String child : children) {
            copy(context, asset + "/" + child, new File(target, child));
        }
    }

    /* Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(e)" so the compiler sees
        // the method end there.
        throw (T) thrown;
    }
}
