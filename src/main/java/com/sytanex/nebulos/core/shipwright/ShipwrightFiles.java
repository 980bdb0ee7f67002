/*
 * Builds the engine's working directory under the app's files dir; prepare runs the steps in a
 * fixed order. Bundled APK assets are re-copied when the package's lastUpdateTime stamp changes.
 * Generated archives are deleted when the core version stamp differs, then ExternalData links the
 * archive names. The pinned CVars are merged into the JSON config, and finally the Save folder is
 * linked. Failures while copying or writing the config are rethrown unchecked through sneakyThrow.
 * A failure on a single asset file is only logged.
 */
package com.sytanex.nebulos.core.shipwright;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sytanex.nebulos.api.ExternalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import unnamed.CommonUtils;
import unnamed.MapHelpers;

/**
 * lays Ship of Harkinian out under /files/shipwright/:
 *  - soh.o2r and the other bundled assets, re-copied when the apk is
 *    reinstalled/updated;
 *  - oot.o2r / oot-mq.o2r linked through ExternalData;
 *  - shipofharkinian.json with the pinned CVars.
 */
public final class ShipwrightFiles {
    public static final ShipwrightFiles INSTANCE = new ShipwrightFiles();
    /**
     * Frame rate pinned as gSettings.InterpolationFPS in the config.
     */
    public static final int FPS = 60;
    private static final String TAG = "ShipwrightFiles";

    private ShipwrightFiles() {}

    @NonNull
    public File home(@NonNull Context context) {
        File dir = new File(context.getFilesDir(), "shipwright");
        // The mkdirs result is ignored; an existing directory is fine.
        dir.mkdirs();
        return dir;
    }

    @NonNull
    public File prepare(@NonNull Context context) {
        // Each step writes into the same home dir, and the archives are deleted before
        // ExternalData.link is given the same two names.
        File home = home(context);
        copyBundledAssets(context, home);
        dropStaleArchives(home);
        ExternalData.INSTANCE.link(
                context, "shipwright", home,
                CollectionsKt.listOf(new String[]{"oot.o2r", "oot-mq.o2r"}));
        writeConfig(home);
        ShipwrightSaveData.INSTANCE.link(context, home);
        return home;
    }

    private void copyBundledAssets(@NonNull Context context, @NonNull File home) {
        try {
            File stamp = new File(home, ".assets-stamp");
            // lastUpdateTime changes on each install or update, so it serves as the asset stamp.
            String version = String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
            boolean current = new File(home, "soh.o2r").exists()
                    && new File(home, "assets/extractor").isDirectory()
                    && stamp.exists()
                    && FilesKt.readText(stamp, Charsets.UTF_8).equals(version);
            // All three checks must pass; a missing soh.o2r or assets/extractor forces a full
            // re-copy even when the stamp matches.
            if (current) return;
            copyAssetTree(context, "soh.o2r", new File(home, "soh.o2r"));
            copyAssetTree(context, "gamecontrollerdb.txt",
                    new File(home, "gamecontrollerdb.txt"));
            // The old tree is cleared first, so assets dropped from the APK do not linger.
            FilesKt.deleteRecursively(new File(home, "assets"));
            copyAssetTree(context, "assets", new File(home, "assets"));
            new File(home, "mods").mkdirs();
            // Written only after the copies return, so a throw part-way leaves the old stamp and
            // the next prepare copies again.
            FilesKt.writeText(stamp, version, Charsets.UTF_8);
            Log.i(TAG, "bundled assets copied to " + home.getPath());
        } catch (Throwable e) {
            // sneakyThrow itself throws; the throw keyword only satisfies the compiler's flow
            // check.
            throw sneakyThrow(e);
        }
    }

    private void copyAssetTree(
            @NonNull Context context,
            @NonNull String assetPath,
            @NonNull File target) throws IOException {
        // AssetManager.list gives the children of a directory and an empty array for a file, so an
        // empty asset directory is tried as a file too.
        String[] children = context.getAssets().list(assetPath);
        if (children == null || children.length == 0) {
            // a single file: copy it, logging (not throwing) any failure
            try {
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = context.getAssets().open(assetPath);
                     FileOutputStream out = new FileOutputStream(target)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
            } catch (Throwable error) {
                // Removes a partly written file so it is not mistaken for a good copy.
                target.delete();
                Log.w(TAG, "asset " + assetPath + ": " + error);
            }
            return;
        }
        target.mkdirs();
        for (String child : children) {
            // Recurses with the child's path built from assetPath, "/" and the child name,
            // mirroring the tree under target.
            copyAssetTree(
                    context,
                    CommonUtils.concat3(assetPath, "/", child),
                    new File(target, child));
        }
    }

    /**
     * drop the generated oot.o2r / oot-mq.o2r whenever the core version
     * stamp is missing or differs from the current version.
     */
    private void dropStaleArchives(@NonNull File home) {
        File stamp = new File(home, ".core-version");
        // The stamp must equal the same version string getVersion returns; the first run has no
        // stamp, so it deletes any archives and writes the stamp.
        if (stamp.exists() && FilesKt.readText(stamp, Charsets.UTF_8).equals(
                "Ship of Harkinian 9.2.3 (android fork, nebulos patches)"))
            return;
        new File(home, "oot.o2r").delete();
        new File(home, "oot-mq.o2r").delete();
        FilesKt.writeText(stamp, "Ship of Harkinian 9.2.3 (android fork, nebulos patches)", Charsets.UTF_8);
    }

    /**
     * CVars pinned on every launch: interpolation at FPS, refresh-rate
     * matching off, vsync on, notifications and the menu bar off.
     */
    private static final Map<String, Object> PINNED;

    static {
        Pair[] pins = new Pair[]{
                new Pair<>("gSettings.InterpolationFPS", FPS),
                new Pair<>("gSettings.MatchRefreshRate", 0),
                new Pair<>("gSettings.VsyncEnabled", 1),
                new Pair<>("gSettings.Notifications.Mute", 1),
                new Pair<>("gSettings.OpenMenuBar", 0),
                new Pair<>("gDroidHideToggleButton", 1),
                new Pair<>("gAudioEditor.SeqNameNotification", 0),
                new Pair<>("gEnhancements.AutosaveNotification", 0)};
        // LinkedHashMap keeps the listed order, so the pins are written in that order; sized for
        // the eight pins.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(MapHelpers.mapCapacity(8));
        MapsKt.putAll(map, pins);
        PINNED = map;
    }

    private void writeConfig(@NonNull File home) {
        try {
            // merge the pinned values over the user's file, keeping the rest;
            // an unreadable file starts over from an empty object.
            File config = new File(home, "shipofharkinian.json");
            JSONObject root;
            try {
                // A missing file or bad JSON both land in the catch.
                root = new JSONObject(FilesKt.readText(config, Charsets.UTF_8));
            } catch (Throwable e) {
                root = new JSONObject();
            }
            JSONObject cvars = root.optJSONObject("CVars");
            if (cvars == null) {
                cvars = new JSONObject();
                root.put("CVars", cvars);
            }

            for (Map.Entry<String, Object> pin : PINNED.entrySet()) {
                String key = pin.getKey();
                Object value = pin.getValue();

                // A dotted key becomes a nested path: "gSettings.Notifications.Mute" gives
                // CVars.gSettings.Notifications with Mute = 1.
                List<String> parts = StringsKt.split(key, new char[]{'.'}, false, 0);
                JSONObject node = cvars;
                for (String part : CollectionsKt.dropLast(parts, 1)) {
                    // optJSONObject returns null for a missing key or a non-object value, so
                    // either is replaced by a new empty object.
                    JSONObject child = node.optJSONObject(part);
                    if (child == null) {
                        child = new JSONObject();
                        node.put(part, child);
                    }
                    node = child;
                }
                // Overwrites the user's value for this key; other keys in the same object are
                // kept.
                node.put(CollectionsKt.last(parts), value);
            }
            // Writes the whole file back with an indent of 4.
            FilesKt.writeText(config, root.toString(4), Charsets.UTF_8);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as an unchecked type and the cast is erased, so the
        // original throwable, checked or not, propagates unchanged.
        throw (T) thrown;
    }
}
