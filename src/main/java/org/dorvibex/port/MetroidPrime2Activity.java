package org.dorvibex.port;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import dev.echoes.aurora.AuroraSurface;
import dev.echoes.sdl.SDLActivity;
import dev.echoes.sdl.SDLSurface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CommonUtils;
import unnamed.Checks;

/**
 * The SDL activity for the port.
 */
public class MetroidPrime2Activity extends SDLActivity {
    private static final String TAG = "MetroidPrime2Port";

    /** Preferences that keep the request code of an open disc dialog. */
    private static final String DISC_PICK_PREFS = "disc_pick";
    /** File in the app's files dir that keeps a picked disc's uri. */
    private static final String PENDING_DISC_FILE = "pending_disc_uri";

    /** Intent extra that shows the storage roots in the folder picker. */
    private static final String SHOW_ADVANCED =
            "android.content.extra.SHOW_ADVANCED";

    /** Folder the picked texture pack is copied into; the files dir when empty. */
    private volatile String texturePackFolder;
    private static volatile String exitReport = "";
    /** Whether the device reported itself as low-RAM, read at launch. */
    private static volatile boolean lowRamDevice;
    private TouchControlsView touchControls;

    /** Set while a picked pack is copying, so a second pick cannot race it
     *  for the unpacking folder. */
    private final AtomicBoolean texturePackCopying = new AtomicBoolean();

    /** Request code of the texture pack folder picker. */
    private static final int REQUEST_TEXTURE_PACK = 32343;
    private static final int REQUEST_STORAGE = 22438;

    @Override
    public String[] getLibraries() {
        return new String[]{"metroid_prime2_port"};
    }

    @Override
    public SDLSurface createSDLSurface(Context context) {
        return new AuroraSurface(context);
    }

    @Override
    public void onFileDialogShown(String[] filenames, boolean saveFile, int requestCode) {
        // Remember the request code of an open (not save) dialog, so its result
        // can still be recognized if it lands in a recreated activity.
        SharedPreferences picks = getSharedPreferences(DISC_PICK_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor pick = picks.edit();
        if (!saveFile && filenames != null && filenames.length > 0) {
            pick.putInt("request", requestCode);
        } else {
            pick.remove("request");
        }
        // commit writes synchronously, so the code is stored before the picker runs, even if this
        // process is killed while it is open.
        pick.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TEXTURE_PACK) {
            // A texture pack folder: copy it in. A cancel returns no uri.
            Uri tree = (data != null && resultCode == RESULT_OK) ? data.getData() : null;
            if (tree != null) {
                copyTexturePack(tree);
            }
            return;
        }
        // The disc picker: when SDL no longer waits for this result, the
        // disc's uri is kept in a file for later.
        SharedPreferences picks = getSharedPreferences(DISC_PICK_PREFS, MODE_PRIVATE);
        // The MIN_VALUE default matches no request code when nothing was stored.
        if (picks.getInt("request", Integer.MIN_VALUE) == requestCode) {
            // Cleared first, so a second result with the same code is not taken as a disc pick.
            picks.edit().remove("request").commit();
            Uri uri = (data != null && resultCode == RESULT_OK) ? data.getData() : null;
            // While SDL still waits for this code, the result falls through to super instead of
            // the file.
            if (uri != null && !SDLActivity.isFileDialogPending(requestCode)) {
                try (OutputStream out = new FileOutputStream(
                        new File(getFilesDir(), PENDING_DISC_FILE))) {
                    out.write(uri.toString().getBytes(StandardCharsets.UTF_8));
                    Log.i(TAG, "Kept a disc picked before the activity was recreated: "
                            + uri);
                } catch (IOException e) {
                    Log.w(TAG, "Could not keep the disc picked before the activity was "
                            + "recreated", e);
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ask the user for a texture pack folder.
     *
     * <p>{@code folder} is where the pack is copied to, or null or empty for
     * the app's files dir.
     */
    public void pickTexturePack(String folder) {
        // Runs on the UI thread, like the result callback, so the busy check and the folder it
        // guards see the same state.
        runOnUiThread(() -> {
            // A copy thread reads texturePackFolder when it starts; refusing a new pick while
            // copying keeps its target folder from changing.
            if (texturePackCopying.get()) {
                nativeTexturePackStatus("A texture pack is still being copied.");
                return;
            }
            texturePackFolder = folder;
            // The system folder picker, which needs no storage permission.
            try {
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Show the storage roots in the picker.
                open.putExtra(SHOW_ADVANCED, true);
                startActivityForResult(open, REQUEST_TEXTURE_PACK);
            } catch (android.content.ActivityNotFoundException e) {
                nativeTexturePackStatus("This device has no folder picker.");
            }
        });
    }

    /** Progress is reported once per this many copied textures. */
    private static final int UNPACK_REPORT_EVERY = 100;

    private void copyTexturePack(Uri tree) {
        // One copy at a time.
        if (!texturePackCopying.compareAndSet(false, true)) {
            return;
        }
        nativeTexturePackStatus("Copying the texture pack...");
        new Thread(() -> {
            // Read once, so the whole copy uses one target folder.
            String externalDir = texturePackFolder;
            File parent;
            if (externalDir != null && !externalDir.isEmpty()) {
                parent = new File(externalDir);
            } else {
                parent = getFilesDir();
            }
            File staging = new File(parent, "user_textures.partial");
            File textures = new File(parent, "user_textures.new");
            try {
                // Leftovers of an earlier copy that died halfway must not be
                // mixed into this pack.
                deleteTree(staging);
                // A one-element array so the recursive copy can update a shared count.
                int[] copied = {0};
                copyDocumentTree(tree, DocumentsContract.getTreeDocumentId(tree),
                        staging, copied);
                // Zero means no matching file was found anywhere in the tree, not that the copy
                // failed.
                if (copied[0] == 0) {
                    // A wrong folder picked must not wipe a working install.
                    deleteTree(staging);
                    nativeTexturePackStatus(
                            "No .png or .dds textures in that folder; nothing changed.");
                } else {
                    // The pack replaces the old one whole.
                    deleteTree(textures);
                    if (!staging.renameTo(textures)) {
                        throw new IOException(
                                "Failed to rename " + staging + " to " + textures);
                    }
                    nativeTexturePackStatus("Copied " + copied[0] + " textures.");
                    nativeTexturePackReady();
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException as well as IOException: SAF reads can throw
                // runtime exceptions too.
                Log.e(TAG, "Failed to copy the texture pack", e);
                // A failed copy leaves the previous pack in place and drops only the partial one.
                deleteTree(staging);
                nativeTexturePackStatus("Copying the texture pack failed: "
                        + e.getMessage());
            } finally {
                texturePackCopying.set(false);
            }
        }, "texture-pack-copy").start();
    }

    /**
     * Copies the .png and .dds files of a document tree into a file tree,
     * counting the copied files in {@code copied[0]}.
     */
    private void copyDocumentTree(Uri tree, String documentId, File outDir, int[] copied)
            throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        // The columns are read by position below: 0 is the id, 1 the name, 2 the mime type.
        String[] columns = {"document_id", "_display_name", "mime_type"};
        try (Cursor cursor = getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot list " + children);
            }
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                String mimeType = cursor.getString(2);
                // Names that could leave the target folder are skipped.
                if (name == null || name.isEmpty() || name.equals(".")
                        || name.equals("..") || name.contains("/")) {
                    continue;
                }
                File target = new File(outDir, name);
                if ("vnd.android.document/directory".equals(mimeType)) {
                    // Subfolders are followed before any check on outDir, so a folder with no
                    // textures at any depth creates no directory.
                    copyDocumentTree(tree, childId, target, copied);
                    continue;
                }
                String lowerName = name.toLowerCase(Locale.ROOT);
                if (!lowerName.endsWith(".png") && !lowerName.endsWith(".dds")) {
                    continue;
                }
                // Created lazily, only once a matching file is about to be written.
                if (!outDir.isDirectory() && !outDir.mkdirs()) {
                    throw new IOException("Failed to create " + outDir);
                }
                Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, childId);
                try (InputStream in = getContentResolver().openInputStream(document);
                        FileOutputStream out = new FileOutputStream(target)) {
                    if (in == null) {
                        throw new IOException("Cannot open " + document);
                    }
                    byte[] buffer = new byte[65536];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
                int count = ++copied[0];
                // With 100, status goes out at 100, 200, 300 copied textures and so on.
                if (count % UNPACK_REPORT_EVERY == 0) {
                    nativeTexturePackStatus("Copying the texture pack... " + count + " textures");
                }
            }
        }
    }

    /** Whether this device was a low-RAM device (see lowRamDevice declaration). */
    public static boolean lowRamDevice() {
        return lowRamDevice;
    }

    /** Recursively deletes a file or directory tree; a missing tree is a no-op.
     *  Best-effort: failures are ignored. */
    private static void deleteTree(File dir) {
        // null for a plain file or a missing path, so recursion ends there.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // The result is ignored, so a missing tree or an undeletable file passes silently.
        dir.delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Written before super.onCreate, so the paths file is in place when the SDL setup that
        // follows runs.
        writePortPaths();
        // The button glyphs are unpacked from the assets on every run.
        try {
            File textures = new File(getFilesDir(), "echoes/textures");
            // Clear first, so files an earlier build shipped do not survive.
            deleteTree(textures);
            copyAssetTree("textures", textures);
        } catch (IOException e) {
            Log.e(TAG, "Failed to unpack the button glyphs", e);
        }
        try {
            // Also sets lowRamDevice as a side effect; if that throws, the report stays as it was.
            exitReport = buildExitReport();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the previous exit", e);
        }
        super.onCreate(savedInstanceState);
        SDLActivity.setWindowStyle(true);
        // After super.onCreate, which sets up SDLActivity.mLayout that the controls are added to.
        addTouchControls();
        Log.i(TAG, "activity created; files dir " + getFilesDir());
    }

    /**
     * Lay the touch controls view directly on SDL's layout, above the surface.
     */
    private void addTouchControls() {
        // Without SDL's layout, the game runs with no overlay.
        if (SDLActivity.mLayout == null) {
            Log.w(TAG, "SDL has no layout; no touch controls");
            return;
        }
        touchControls = new TouchControlsView(this);
        // Added after the surface, so the controls are drawn on top of it.
        SDLActivity.mLayout.addView(touchControls,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        // Report the system bar and cutout insets to the native side before
        // passing the insets along.
        SDLActivity.mLayout.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            // Both bar and cutout insets are merged, so the native side gets one margin per edge.
            Insets bars = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            nativeDrawInsets(bars.left, bars.top, bars.right, bars.bottom);
            // Returned unchanged, so the child views still receive the insets.
            return windowInsets;
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // -1 marks onLowMemory, apart from the trim levels onTrimMemory passes.
        reportMemoryWarning(-1);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        reportMemoryWarning(level);
    }

    private void reportMemoryWarning(int level) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without the service, info keeps its zero defaults and false lowMemory.
        if (manager != null) {
            manager.getMemoryInfo(info);
        }
        try {
            // Bytes to KiB: 2147483648 >> 10 = 2097152.
            nativeMemoryWarning(level, info.availMem >> 10, info.threshold >> 10, info.lowMemory);
        } catch (UnsatisfiedLinkError ignored) {
            // Warnings that arrive before the library has loaded are ignored.
        }
    }

    /** Write the native port paths, once. */
    private void writePortPaths() {
        File paths = new File(getFilesDir(), "port_paths.txt");
        // Written only once: an existing file is never rewritten, even if the files dir moved.
        if (paths.exists()) {
            return;
        }
        // One key=value pair per line, each a path under the files dir.
        String contents = "user=" + new File(getFilesDir(), "user") + "\n"
                + "cache=" + new File(getFilesDir(), "cache") + "\n"
                + "disc=" + new File(getFilesDir(), "disc.iso") + "\n";
        try (FileOutputStream out = new FileOutputStream(paths)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Best effort: the failure is only logged.
            Log.w(TAG, "Could not write " + paths, e);
        }
    }

    private String buildExitReport() {
        StringBuilder report = new StringBuilder();
        ActivityManager manager = (ActivityManager)
                getSystemService(ACTIVITY_SERVICE);
        if (manager == null) {
            // In that case lowRamDevice keeps its false default.
            return "";
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        lowRamDevice = manager.isLowRamDevice();
        report.append("port: device memory: ")
                .append(memory.totalMem >> 20)
                .append(" MiB, ")
                .append(memory.availMem >> 20)
                .append(" MiB available, low-memory threshold ")
                .append(memory.threshold >> 20)
                .append(" MiB, app heap class ")
                .append(manager.getMemoryClass())
                .append(" MiB");

        // At most 8 records, newest first.
        List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                getPackageName(), 0, 8);
        ApplicationExitInfo previous = null;
        for (ApplicationExitInfo exit : exits) {
            // The first record of the main process, whose name equals the package name; other
            // processes of the app are passed over.
            if (getPackageName().equals(exit.getProcessName())) {
                previous = exit;
                break;
            }
        }
        if (previous == null) {
            return report.append("\nport: previous run: no exit record").toString();
        }

        report.append("\nport: previous run: ended ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .format(new Date(previous.getTimestamp())))
                .append(", ")
                .append(exitReasonName(previous.getReason()))
                .append(" (status ")
                .append(previous.getStatus())
                .append(", importance ")
                .append(previous.getImportance())
                .append("), memory pss ")
                .append(previous.getPss() >> 10)
                .append(" MiB rss ")
                .append(previous.getRss() >> 10)
                .append(" MiB");
        if (previous.getDescription() != null) {
            report.append("\nport: previous run: ")
                    .append(previous.getDescription());
        }
        // Trace text is attached only for an ANR, capped at 60 lines.
        if (previous.getReason() == ApplicationExitInfo.REASON_ANR) {
            try (InputStream trace = previous.getTraceInputStream()) {
                if (trace != null) {
                    BufferedReader lines = new BufferedReader(
                            new InputStreamReader(trace));
                    String line;
                    for (int count = 0;
                            count < 60 && (line = lines.readLine()) != null;
                            count++) {
                        report.append("\n  ").append(line);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not read the ANR trace", e);
            }
        }
        return report.toString();
    }

    private static String exitReasonName(int reason) {
        return switch (reason) {
            case ApplicationExitInfo.REASON_ANR -> "not responding (ANR)";
            case ApplicationExitInfo.REASON_CRASH -> "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
                    "excessive resource usage";
            case ApplicationExitInfo.REASON_EXIT_SELF -> "exited by itself";
            case ApplicationExitInfo.REASON_FREEZER -> "freezer";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ->
                    "initialization failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY ->
                    "killed for low memory";
            case ApplicationExitInfo.REASON_OTHER -> "other (system)";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE ->
                    "package state change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package updated";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE ->
                    "permission change";
            case ApplicationExitInfo.REASON_SIGNALED -> "killed by a signal";
            case ApplicationExitInfo.REASON_USER_REQUESTED ->
                    "user requested (force stop)";
            case ApplicationExitInfo.REASON_USER_STOPPED -> "user stopped";
            default -> "unknown reason " + reason;
        };
    }

    /** The previous process termination, if Android retained one. */
    public static String exitReport() {
        return exitReport;
    }

    /** Extract an asset folder tree to a file tree. Files are simply overwritten,
     * with no regard to whether their contents changed. */
    private void copyAssetTree(String assetDir, File outDir) throws IOException {
        String[] entries = getAssets().list(assetDir);
        // AssetManager.list gives no entries for a file, so such a path is copied as one file.
        if (entries == null || entries.length == 0) {
            // A file.
            File parent = outDir.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                Checks.reportFailure(parent, "Failed to create ");
                return;
            }
            try (InputStream in = getAssets().open(assetDir);
                    FileOutputStream out = new FileOutputStream(outDir)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return;
        }
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            Checks.reportFailure(outDir, "Failed to create ");
            return;
        }
        for (String entry : entries) {
            // Asset paths always use "/", whatever the platform separator.
            copyAssetTree(CommonUtils.concat3(assetDir, "/", entry),
                    new File(outDir, entry));
        }
    }

    private static native void nativeDrawInsets(int left, int top, int right, int bottom);

    private static native void nativeMemoryWarning(int level, long availKiB, long thresholdKiB, boolean lowMemory);

    private static native void nativeTexturePackStatus(String message);

    private static native void nativeTexturePackReady();

    /** Restart the application through RestartActivity, which ends this process. */
    public void restartApp() {
        runOnUiThread(() -> {
            Intent restartIntent = new Intent(this, RestartActivity.class);
            // This process's pid, which RestartActivity kills before starting a fresh activity.
            restartIntent.putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
            restartIntent.putExtra(RestartActivity.EXTRA_RESTART, getIntent());
            // NEW_TASK so RestartActivity starts outside this activity's task.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent);
        });
    }

    /**
     * Copies a photo the game saved into the device's shared Pictures library,
     * so other apps can see it.
     *
     * <p>Returns the MediaStore relative path ("Pictures/Metroid Prime 2/name.png")
     * on success, or null on any failure; the source PNG is deleted on success
     * and left unchanged on failure.
     */
    public String exportPhoto(String pngPath) {
        File src = new File(pngPath);
        String relativeDir = Environment.DIRECTORY_PICTURES + "/Metroid Prime 2";
        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, src.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeDir);
            // IS_PENDING 1 hides the entry from other apps until the bytes are written and it is
            // cleared below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Nothing was created, so there is nothing to remove.
            if (uri == null) {
                return null;
            }
            try (InputStream in = new FileInputStream(src);
                    OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("No stream for " + uri);
                }
                copyStream(in, out);
            } catch (IOException e) {
                // The half-written entry is removed so no broken image is left in the library.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            //noinspection ResultOfMethodCallIgnored
            src.delete();
            // For "shot.png" this is "Pictures/Metroid Prime 2/shot.png".
            return relativeDir + "/" + src.getName();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not move " + src + " to " + relativeDir, e);
            return null;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Whether `MANAGE_EXTERNAL_STORAGE` has been granted.
     */
    public boolean hasStorageAccess() {
        return Environment.isExternalStorageManager();
    }

    /**
     * Send the user to the all-files-access settings page for this app, so they
     * can grant the access by hand, or to the general page if that one is
     * missing.
     */
    public void requestStorageAccess() {
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // The general page, for devices without the per-app one.
                try {
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException neither) {
                    Log.w(TAG, "No settings page for all files access", neither);
                }
            }
        });
    }
}
