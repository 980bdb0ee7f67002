/*
 * Prepares the engine's home directory under the app's files directory before each launch. prepare
 * is the entry point and runs its steps in order: it copies the bundled assets (skipped while the
 * install stamp still matches), deletes a stale mm.o2r when the core version changes, hands the
 * home to ExternalData, merges the pinned CVars into 2ship2harkinian.json, and finally links the
 * saves folder. Each copy or delete step writes a stamp file in home, so later launches skip work
 * already done.
 */
package com.sytanex.nebulos.core.twoship;

import android.content.Context;
import android.util.Log;

import com.sytanex.nebulos.api.ExternalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.Failure;
import unnamed.MapOps;
import unnamed.Nullability;

/**
 * Stages the engine's home directory: bundled assets, the config file and the
 * save link.
 */
public final class TwoshipFiles {
    public static final TwoshipFiles INSTANCE = new TwoshipFiles();
    private static final String TAG = "TwoshipFiles";

    public static final int FPS = 60;

    /** CVars written into the engine's config on every launch, keyed by dotted path. */
    private static final Map<String, Object> PINNED;

    static {
        Pair[] pairs = new Pair[4];
        pairs[0] = new Pair<>("gInterpolationFPS", FPS);
        pairs[1] = new Pair<>("gMatchRefreshRate", 0);
        pairs[2] = new Pair<>("gSettings.VsyncEnabled", 1);
        pairs[3] = new Pair<>("gSettings.OpenMenuBar", 0);
        // A LinkedHashMap keeps the pairs in this order, so writeConfig applies them as listed; a
        // repeated key would replace the earlier value.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(MapOps.capacity(4));
        MapsKt.putAll(map, pairs);
        PINNED = map;
    }

    private TwoshipFiles() {}

    public final File home(Context context) {
        // The result of mkdirs is ignored, so an existing directory is reused; every later step
        // builds its paths from the returned file.
        File file = new File(context.getFilesDir(), "twoship");
        file.mkdirs();
        return file;
    }

    /**
     * Copies an asset directory tree, or a single asset, to dest. A file that
     * fails to copy is logged and skipped.
     */
    private final void copyAssetTree(Context context, String asset, File dest) throws IOException {
        // AssetManager.list gives an empty array for a plain file asset, so an empty or null
        // listing is copied as one file and anything else is walked as a directory.
        String[] children = context.getAssets().list(asset);
        if (children == null || children.length == 0) {
            Object result;
            try {
                // The parent is created here because a top-level file copy has no directory step
                // before it to make its folder.
                File parentFile = dest.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                InputStream inputStream = context.getAssets().open(asset);
                long copied;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(dest);
                    try {
                        // Each stream is closed on success, or by closeFinally with the pending
                        // error when the copy throws, before that error is caught below.
                        copied = ByteStreamsKt.copyTo(inputStream, fileOutputStream, 8192);
                    } catch (Throwable th) {
                        CloseableHelper.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    CloseableHelper.closeFinally(inputStream, th);
                    throw th;
                }
                inputStream.close();
                result = copied;
            } catch (Throwable th) {
                result = new Failure(th);
            }
            Throwable failure = Nullability.exceptionOrNull(result);
            if (failure != null) {
                // A failed file's partial copy is deleted, the failure is logged and the walk goes
                // on. An IOException from list still reaches the caller.
                dest.delete();
                Log.w(TAG, "asset " + asset + ": " + failure);
            }
            return;
        }
        dest.mkdirs();
        int length = children.length;
        int i = 0;
        while (i < length) {
            String child = children[i];
            i++;
            // Child asset paths always use '/'; for example, twoship/assets plus extractor gives
            // twoship/assets/extractor, copied to home/assets/extractor.
            copyAssetTree(context, CommonUtils.concat3(asset, "/", child), new File(dest, child));
        }
    }

    /**
     * Copies the bundled assets into home unless they are present and stamped
     * with the current install's update time.
     */
    private final void copyBundledAssets(Context context, File home) {
        try {
            File stamp = new File(home, ".assets-stamp");
            // lastUpdateTime changes whenever the app is installed or updated, so an update forces
            // a full recopy even when the files already exist.
            String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
            // All four checks must pass to skip the copy: a missing archive, a missing
            // assets/extractor directory, a missing stamp or a different stamp value each trigger
            // it.
            if (new File(home, "2ship.o2r").exists() && new File(home, "assets/extractor").isDirectory() && stamp.exists() && FilesKt.readText(stamp, Charsets.UTF_8).equals(version)) {
                return;
            }
            copyAssetTree(context, "2ship.o2r", new File(home, "2ship.o2r"));
            // The old assets tree is wiped before the copy so that files dropped from the bundle
            // don't remain.
            FilesKt.deleteRecursively(new File(home, "assets"));
            copyAssetTree(context, "twoship/assets", new File(home, "assets"));
            new File(home, "mods").mkdirs();
            // The stamp is written last, so if any step above throws, the stamp stays stale and
            // the copy is retried on the next launch.
            FilesKt.writeText(stamp, version, Charsets.UTF_8);
            Log.i(TAG, "bundled assets copied to " + home.getPath());
        } catch (Throwable th) {
            // sneakyThrow lets the checked PackageManager and I/O exceptions escape unwrapped; the
            // throw keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(th);
        }
    }

    /** Deletes `mm.o2r` whenever the `.core-version` stamp differs from the core version. */
    private final void dropStaleArchives(File home) {
        File stamp = new File(home, ".core-version");
        if (stamp.exists() && FilesKt.readText(stamp, Charsets.UTF_8).equals(TwoshipCore.INSTANCE.getVersion())) {
            return;
        }
        // The new stamp is written right after the delete, so the delete happens once per version
        // change; a missing mm.o2r is not an error because the result of delete is ignored.
        new File(home, "mm.o2r").delete();
        FilesKt.writeText(stamp, TwoshipCore.INSTANCE.getVersion(), Charsets.UTF_8);
    }

    /**
     * Merges the pinned CVars into the engine's config, nesting each by its
     * dotted name. An unreadable config is replaced by a fresh one.
     */
    private final void writeConfig(File home) {
        try {
            File file = new File(home, "2ship2harkinian.json");
            Object parsed;
            try {
                parsed = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            } catch (Throwable th) {
                parsed = new Failure(th);
            }
            // A missing file and malformed JSON both give an empty config here; a readable config
            // keeps all its other keys, and only the pinned paths are overwritten.
            JSONObject config = (JSONObject) (Nullability.exceptionOrNull(parsed) != null ? new JSONObject() : parsed);
            // optJSONObject returns null when CVars is absent or is not an object, and in either
            // case a new object takes its place.
            JSONObject cvars = config.optJSONObject("CVars");
            if (cvars == null) {
                cvars = new JSONObject();
                config.put("CVars", cvars);
            }
            for (Map.Entry<String, Object> entry : PINNED.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Keys are split on dots: gSettings.VsyncEnabled gives gSettings and VsyncEnabled,
                // so the value lands at CVars.gSettings.VsyncEnabled = 1, while gInterpolationFPS
                // has no dot and goes straight to CVars.gInterpolationFPS = 60.
                List parts = StringsKt.split(key, new char[]{'.'}, false, 0);
                Iterator iterator = CollectionsKt.dropLast(parts, 1).iterator();
                JSONObject node = cvars;
                while (iterator.hasNext()) {
                    String part = (String) iterator.next();
                    // An existing object at a path step is reused, so sibling settings under
                    // gSettings survive; a value at that name that is not an object is replaced by
                    // an empty object.
                    JSONObject child = node.optJSONObject(part);
                    if (child == null) {
                        child = new JSONObject();
                        node.put(part, child);
                    }
                    node = child;
                }
                node.put((String) CollectionsKt.last(parts), value);
            }
            // The whole file is rewritten on every launch, indented four spaces.
            FilesKt.writeText(file, config.toString(4), Charsets.UTF_8);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final File prepare(Context context) {
        File home = home(context);
        copyBundledAssets(context, home);
        dropStaleArchives(home);
        // dropStaleArchives runs before this call, so an mm.o2r from an older core version is
        // already deleted when ExternalData is given mm.o2r.
        ExternalData.INSTANCE.link(context, "twoship", home, CollectionsKt.listOf("mm.o2r"));
        // This runs on every launch, so edits to the pinned CVars are reset while other settings
        // are kept.
        writeConfig(home);
        // Save linking comes last; it logs its own failures instead of throwing, so prepare still
        // returns home.
        TwoshipSaveData.INSTANCE.link(context, home);
        return home;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast to T unchecked, so the original throwable is thrown
        // unchanged and the declared RuntimeException is never returned.
        throw (T) thrown;
    }
}
