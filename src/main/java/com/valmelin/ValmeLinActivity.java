/*
 * Hosts the native game runtime in an activity and does the Android work that native code cannot
 * do alone. Before the base activity starts, onCreate copies bundled files, unpacks the builder
 * assets, picks a custom Vulkan driver and exports environment variables, some parsed from the
 * launch intent's "env" extra. Static methods called from native code reach the single live
 * instance through self and start system pickers. onActivityResult sends each request code to a
 * worker thread that imports game data, mods, saves, drivers or a DLL, and that thread reports
 * back through the matching native callback. Game import searches a picked document tree, then
 * copies it, links it by path or hands open descriptors to native builders, with the copy helpers
 * sharing the progress counters.
 */
package com.valmelin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.sytanex.recompsdl.SDLActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One instance is expected at a time. onCreate stores it in self, and every static entry point
 * reaches the activity through that field, so those entry points must not run before onCreate.
 */
public class ValmeLinActivity extends SDLActivity
{
    /**
     * Native library names handed to the base activity, in this order, with shaderc_shared listed
     * before smo_main.
     */
    @Override
    public String[] getLibraries() {
        return new String[] {
            "shaderc_shared",
            "smo_main",
        };
    }

    /**
     * Set in onCreate after setup and never cleared. Static methods called from native code use it
     * for context, the UI thread and activity results. Only driverErrorDialog checks it for null.
     */
    private static ValmeLinActivity self;
    private static final String TAG = "ValmeLin";

    /**
     * Intent action that asks for the device's own Vulkan driver. In onCreate it wipes the custom
     * driver before one is chosen. In onNewIntent it wipes the driver and restarts the process.
     */
    static final String SYSTEM_DRIVER = "com.valmelin.action.SYSTEM_DRIVER";

    // Keys of the "env" extra that still apply when the app is launched again from recents.
    static final java.util.List<String> KEEP_FROM_RECENTS =
        java.util.Arrays.asList("LARECOMP_DATA_ROOT", "LARECOMP_GAME_LIB", "LARECOMP_SAVE_SEED", "LARECOMP_NO_LAUNCHER");

    /**
     * All setup runs before super.onCreate, so files and environment variables are in place before
     * the base activity's own start-up. An IOException or ErrnoException skips the remaining setup
     * steps and is only logged; the activity still starts.
     */
    @Override
    public void onCreate(Bundle bundle) {
        try {
            // Files directly in assets/res are copied over files/res on every start; subfolders
            // are skipped.
            File res = new File(getFilesDir(), "res");
            copyAssets("res", res);
            // A game library left in the external extracted folder replaces the copy in res only
            // when its size differs or it is newer, so an unchanged file is not copied again at
            // each launch.
            File extracted = new File(getExternalFilesDir(null), "extracted");
            copyIfChanged(new File(extracted, "smogame.so"), new File(res, "smogame.so"));
            copyIfChanged(new File(extracted, "smogame.so.id"), new File(res, "smogame.so.id"));
            setenv("LARECOMP_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir);
            setenv("LARECOMP_APP", appLine());
            setenv("LARECOMP_LAST_EXIT", lastExit());
            // The builder assets are unpacked before LARECOMP_GEN_DIR is set. If the unpack
            // throws, that variable and everything after it stay unset.
            File gen = new File(getFilesDir(), "gen");
            unpackGen(gen);
            setenv("LARECOMP_GEN_DIR", gen.getAbsolutePath());
            // This check must run before customDriver. Otherwise the driver being dropped would be
            // unpacked and exported again.
            if (getIntent() != null && SYSTEM_DRIVER.equals(getIntent().getAction())) {
                dropCustomDriver();
            }
            File driver = customDriver();
            // An empty value is exported when no driver file is present.
            setenv("LARECOMP_VK_DRIVER", driver != null ? driver.getAbsolutePath() : "");
            String env = getIntent() != null ? getIntent().getStringExtra("env") : null;
            // A launch from the recents list carries the first launch's extras again, so
            // fromRecents limits which of its keys are applied.
            boolean fromRecents = getIntent() != null
                    && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if (env != null) {
                // KEY=value pairs; a part without '=' continues the value before it.
                String key = null;
                // Example: "A=1,2 B=x =y" splits into A=1, 2, B=x and =y. The part 2 joins A's
                // value as "1,2". The part =y has '=' at index 0, so it joins B's value as "x,=y".
                String value = null;
                // Splitting on commas and whitespace loses which one separated two parts, and
                // continuations are always joined back with a comma.
                for (String part : env.trim().split("[,\\s]+")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        // A key is flushed only when the next key starts, so its value has all its
                        // continuations. When launched from recents, only the listed keys are set.
                        if (key != null && (!fromRecents || KEEP_FROM_RECENTS.contains(key))) {
                            setenv(key, value);
                        }
                        key = part.substring(0, eq);
                        value = part.substring(eq + 1);
                    } else if (key != null) {
                        value = value + "," + part;
                    }
                }
                // The last pair has no following key to flush it.
                if (key != null && (!fromRecents || KEEP_FROM_RECENTS.contains(key))) {
                    setenv(key, value);
                }
                // The export copy is triggered when this text appears anywhere in the extra, even
                // inside another value, and it ignores the recents filter.
                if (env.contains("LARECOMP_EXPORT_GAMELIB")) {
                    File lib = new File(res, "smogame.so");
                    if (lib.exists()) {
                        try (InputStream in = new FileInputStream(lib)) {
                            copy(in, new File(getExternalFilesDir(null), "smogame-export.so"));
                        }
                    }
                }
            }
        } catch (IOException | ErrnoException e) {
            Log.e(TAG, "setup: " + e);
        }
        // self is assigned before super.onCreate, so code started by the base activity's start-up
        // already finds this instance.
        self = this;
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        super.onCreate(bundle);
        SDLActivity.setWindowStyle(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && SYSTEM_DRIVER.equals(intent.getAction())) {
            Log.i(TAG, "shortcut: back to the system driver");
            dropCustomDriver();
            restartApp();
        }
    }

    @Override
    public void onPause() {
        stats.removeCallbacks(report);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        stats.post(report);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        // Import result 1 is sent when the game folder picker returned nothing.
        if (requestCode == REQ_GAME) {
            if (uri == null) {
                nativeImportDone(1);
                return;
            }
            new Thread(() -> importGame(uri), "import").start();
            return;
        }
        // Mod results are "status|text" strings: status 2 with no text on cancel, 1 with the mod
        // name on success, 0 with a message on failure.
        if (requestCode == REQ_MOD) {
            if (uri == null) {
                nativeModImportDone("2|");
                return;
            }
            new Thread(() -> importMod(uri), "mod-import").start();
            return;
        }
        if (requestCode == REQ_DRIVER) {
            // A cancelled driver pick sends no callback at all.
            if (uri != null) {
                new Thread(() -> importDriver(uri), "driver").start();
            }
            return;
        }
        // The recovery picker is opened from the error dialog. Cancelling reopens the dialog. A
        // valid package restarts the app so it is loaded at start-up. Anything else reopens the
        // dialog with a reason.
        if (requestCode == REQ_DRIVER_RECOVER) {
            if (uri == null) {
                showDriverError(null);
                return;
            }
            new Thread(() -> {
                if (!installDriver(this, uri).isEmpty()) {
                    restartApp();
                    return;
                }
                runOnUiThread(() -> showDriverError(getString(R.string.driver_not_a_package)));
            }, "driver").start();
            return;
        }
        // The three save requests share one cancel code and one thread name, and the request code
        // chooses zip import, folder import or zip export.
        if (requestCode == REQ_SAVE_IN || requestCode == REQ_SAVE_OUT || requestCode == REQ_SAVE_IN_TREE) {
            if (uri == null) {
                nativeSaveDone(SAVE_CANCELLED, "");
                return;
            }
            new Thread(() -> {
                if (requestCode == REQ_SAVE_IN) {
                    importSaveZip(uri);
                } else if (requestCode == REQ_SAVE_IN_TREE) {
                    importSave(uri);
                } else {
                    exportSaveZip(uri);
                }
            }, "saves").start();
            return;
        }
        // DLL result 1 is sent on cancel.
        if (requestCode == REQ_LSFG) {
            if (uri == null) {
                nativeLsfgImported(1, "");
                return;
            }
            new Thread(() -> importLsfgDll(uri), "lsfg-dll").start();
            return;
        }
        // The permission is persisted so logTree can still reach the folder after a restart. A
        // cancelled pick or a failed grant still reports; logFolderName then gives the folder that
        // was valid before, or "".
        if (requestCode == REQ_LOG) {
            if (uri != null) {
                try {
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getSharedPreferences("totkrecomp", MODE_PRIVATE).edit().putString("logTree", uri.toString()).apply();
                } catch (Exception e) {
                    Log.e(TAG, "log folder permission", e);
                }
            }
            nativeLogFolderPicked(logFolderName());
            return;
        }
        // Request codes not handled here go to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from native code on any thread, while the picker must start on the UI thread.
     * importInPlace is reset first so that a plain pick never inherits the in-place flag from an
     * earlier one.
     */
    public static void pickGameFolder() {
        importInPlace = false;
        self.runOnUiThread(() -> {
            try {
                self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME);
            } catch (Exception e) {
                Log.e(TAG, "folder picker: " + e);
                nativeImportDone(1);
            }
        });
    }

    // Uses the picked game folder by its path instead of copying it; reading
    // it so needs the all-files access permission.
    public static void pickGameFolderInPlace() {
        // Without all-files access, the settings page is opened: the app's own page first, and the
        // general page if that activity is missing. The import ends now with result 5 and an
        // explanatory detail, and the user picks again after granting access.
        if (!Environment.isExternalStorageManager()) {
            self.runOnUiThread(() -> {
                try {
                    self.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + self.getPackageName())));
                } catch (Exception e) {
                    self.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            });
            nativeImportDetail("Allow TOTKDroid to access all files (the page Android just opened), then choose the folder again");
            nativeImportDone(5);
            return;
        }
        // The flag is set after pickGameFolder because that method clears it. importGame reads the
        // flag only once a picked folder comes back through onActivityResult.
        pickGameFolder();
        importInPlace = true;
    }

    /**
     * On Android 13 and later, the notification permission is asked for first, asynchronously. The
     * service starts without waiting for the answer.
     */
    public static void buildServiceStart() {
        if (Build.VERSION.SDK_INT >= 33
            && self.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            self.runOnUiThread(() -> self.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 19531));
        }
        BuildService.start(self);
    }

    public static void buildServiceStop() {
        BuildService.stop(self);
    }

    public static void buildServiceProgress(int percent) {
        BuildService.progress(self, percent);
    }

    private static final int REQ_GAME = 19521;

    /**
     * Receives the first 72 bytes of exefs/main. A result of 0 makes importGame stop with result
     * 4.
     */
    private native static int nativeGameVersion(byte[] mainNpdm);

    /**
     * Given the part of the tree's document id after its last colon, and the version. Returns the
     * folder path the game files are written into.
     */
    private native static String nativeImportBegin(String gameId, int version);

    private native static void nativeImportProgress(long copied, long total);

    private native static void nativeImportLooking();

    private native static void nativeImportDone(int result);

    private native static void nativeImportDetail(String text);
    /**
     * Receives the romfs paths relative to the picked romfs folder and the first 64 bytes of
     * System/Version.txt, or "" when that file is absent.
     */
    private native static boolean nativeCheckRomfs(int version, String[] paths, String versionTxt);
    /**
     * Non-static because the builder calls back into openRomfsFile with an index into romfsFiles.
     * Returns null on success, or an error text.
     */
    private native String nativeBuildRomfs(String[] paths, long[] sizes);
    private native static boolean nativeCheckRomfsImage(int version, int fd);
    private native static String nativeImageLoose(int fd);
    private native static boolean nativeCheckRomfsDir(int version, String dir);
    private native static String nativeBuildRomfsDir(String dir);

    // The files of the picked romfs folder and their paths in it.
    private final java.util.List<Doc> romfsFiles = new java.util.ArrayList<>();

    /**
     * Kept index-aligned with romfsFiles: listFiles adds to both lists together and importGame
     * clears both together.
     */
    private final java.util.List<String> romfsPaths = new java.util.ArrayList<>();

    private static final int REQ_MOD = 19526;

    /**
     * Target folder for the next mod import, given by native code. When it is null, mods under the
     * app's external files folder is used instead.
     */
    private static String modsDir;

    // The mod is not copied: a <name>.link file in the mods folder holds the
    // path of the picked folder.
    private static volatile boolean modInPlace;

    // The game data is used where it is, by its path, instead of being copied.
    private static volatile boolean importInPlace;

    /**
     * Same order as pickGameFolder: modInPlace is cleared before the picker is posted, and
     * importModInPlace sets it afterwards.
     */
    public static void importMod(String dir) {
        modInPlace = false;
        modsDir = dir;
        self.runOnUiThread(() -> {
            try {
                self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_MOD);
            } catch (Exception e) {
                nativeModImportDone("0|" + e.getMessage());
            }
        });
    }

    public static void importModInPlace(String dir) {
        // Reading the folder by its path needs the all-files access permission,
        // which is granted on a page of the system settings.
        if (!Environment.isExternalStorageManager()) {
            self.runOnUiThread(() -> self.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + self.getPackageName()))));
            nativeModImportDone("0|Allow TOTKDroid to access all files (the page Android just opened), then import the mod again.");
            return;
        }
        importMod(dir);
        // Set after importMod, which clears it.
        modInPlace = true;
    }

    private static final int REQ_DRIVER = 19522;

    // Files that can be a custom Vulkan driver.
    private static final Pattern DRIVER_FILE = Pattern.compile("\\.(so|zip|adpkg)$", Pattern.CASE_INSENSITIVE);

    /**
     * Uses the alphabetically first driver file in the external drivers folder and unpacks it into
     * files/drivers/<name without extension>; for example, x.zip goes into files/drivers/x.
     * Returns null when there is no candidate, the file is neither a zip nor ELF, or a zip holds
     * no .so.
     */
    private File customDriver() throws IOException {
        File root = new File(getExternalFilesDir(null), "drivers");
        // listFiles gives null when the folder can't be listed, and that case is handled like an
        // empty folder.
        root.mkdirs();
        File[] candidates = root.listFiles((dir, name) -> DRIVER_FILE.matcher(name).find());
        if (candidates == null || candidates.length == 0) {
            return null;
        }
        // Sorting keeps the choice stable when several candidates exist.
        Arrays.sort(candidates);
        File picked = candidates[0];
        File dest = new File(getFilesDir(), "drivers/" + DRIVER_FILE.matcher(picked.getName()).replaceAll(""));
        File marker = new File(dest, ".source");
        // The signature is size and modification time, e.g. "5000:1000". The marker's second line
        // names the chosen library, so a matching signature whose library still exists reuses the
        // earlier unpack.
        String sig = picked.length() + ":" + picked.lastModified();
        // A marker that does not hold exactly two lines is treated as absent.
        String[] prev = marker.exists() ? readSmall(marker).split("\n") : new String[0];
        File cached = prev.length == 2 ? new File(dest, prev[1]) : null;
        if (cached != null && sig.equals(prev[0]) && cached.exists()) {
            return cached; // unpacked before from the same file
        }
        File lib = null;
        // The unpack folder is wiped first so that files from a different, earlier driver can't be
        // picked up.
        deleteTree(dest);
        dest.mkdirs();
        int kind = driverKind(picked);
        // A bare ELF keeps its name if that name ends in .so in any case; otherwise it is saved as
        // libvulkan_custom.so.
        if (kind == 2) {
            try (InputStream in = new FileInputStream(picked)) {
                lib = copy(in, new File(dest, picked.getName()
                        .toLowerCase().endsWith(".so") ? picked.getName() : "libvulkan_custom.so"));
            }
        } else if (kind == 1) {
            String hook = null;
            File vulkan = null, single = null;
            // Zip entries are flattened to their last path element, so same-named files in
            // different folders overwrite each other and the later one stays.
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(picked))) {
                java.util.zip.ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = new File(entry.getName()).getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // libraryName in meta.json, when present, names the library to use. readAll
                    // stops at the end of the current entry, because ZipInputStream ends each
                    // entry's data there.
                    if (name.equals("meta.json")) {
                        try {
                            hook = new org.json.JSONObject(new String(readAll(zip)))
                                    .optString("libraryName", null);
                        } catch (org.json.JSONException e) {
                            Log.w(TAG, "driver meta.json: " + e);
                        }
                    } else if (name.endsWith(".so")) {
                        // copyNoClose keeps the zip stream open so the following entries can still
                        // be read.
                        File out = copyNoClose(zip, new File(dest, name));
                        // single ends up as the last .so seen, and vulkan as the last one whose
                        // name contains "vulkan". These are the fallbacks when meta.json names no
                        // library, or names one that wasn't extracted.
                        single = out;
                        if (name.contains("vulkan")) {
                            vulkan = out;
                        }
                    }
                }
            }
            if (hook != null) {
                // Only the file name part of libraryName is used, matching the flattened
                // extraction.
                lib = new File(dest, new File(hook).getName());
            }
            if (lib == null || !lib.exists()) {
                lib = vulkan != null ? vulkan : single;
            }
        } else {
            Log.w(TAG, "Vulkan driver: " + picked.getName() + " is neither a zip nor a library");
        }
        // The marker is written only after a library was found, so a failed unpack is tried again
        // on the next start.
        if (lib != null) {
            try (OutputStream out = new FileOutputStream(marker)) {
                out.write((sig + "\n" + lib.getName()).getBytes());
            }
        }
        Log.i(TAG, "Vulkan driver: " + picked.getName() + " -> " + lib);
        return lib;
    }

    /**
     * The result comes back through onActivityResult with REQ_DRIVER. If the picker fails to
     * start, the failure is only logged and native code gets no callback.
     */
    public static void pickDriver() {
        self.runOnUiThread(() -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            try {
                self.startActivityForResult(pick, REQ_DRIVER);
            } catch (Exception e) {
                Log.e(TAG, "file picker: " + e);
            }
        });
    }

    /**
     * The files are deleted on a worker thread, and "-" is sent to native code in place of a
     * driver name.
     */
    public static void useSystemDriver() {
        new Thread(() -> {
            self.dropCustomDriver();
            nativeDriverPicked("-");
        }, "driver").start();
    }

    /**
     * Both the user's driver files and their unpacked copies are removed, so customDriver finds
     * nothing on the next start.
     */
    private void dropCustomDriver() {
        deleteTree(new File(getExternalFilesDir(null), "drivers"));
        deleteTree(new File(getFilesDir(), "drivers"));
    }

    // Shows the driver error dialog on the UI thread and waits until it is closed.
    public static boolean driverErrorDialog(String detail) {
        // Blocks the calling thread, which must not be the UI thread. On the UI thread the wait
        // would stop the dialog's buttons from ever running. Returns false when there is no
        // activity, and true after Close or an interrupt.
        final ValmeLinActivity a = self;
        if (a == null) {
            return false;
        }
        // dlgDone and dlgText are reset under the lock before the dialog is posted, so the wait
        // below starts from a cleared flag.
        synchronized (dlgLock) {
            dlgDone = false;
            dlgText = detail;
        }
        a.runOnUiThread(() -> a.showDriverError(null));
        synchronized (dlgLock) {
            // The loop guards against spurious wakeups. An interrupt ends the wait even though the
            // dialog is still open.
            while (!dlgDone) {
                try {
                    dlgLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Guards dlgText and dlgDone, which are shared between the waiting thread and the dialog's
     * Close button.
     */
    private static final Object dlgLock = new Object();

    private static String dlgText;

    private static boolean dlgDone;

    /**
     * The reason is appended after the detail from driverErrorDialog. The dialog can't be
     * cancelled, so only a button ends it. Install opens a picker with REQ_DRIVER_RECOVER and
     * leaves the waiting thread blocked; only Close releases it.
     */
    private void showDriverError(String reason) {
        String message = getString(R.string.driver_error_intro) + "\n" + dlgText
                + (reason != null ? "\n\n" + reason : "");
        AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.driver_error_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.driver_install, (dialog, which) -> {
                    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    pick.setType("*/*");
                    try {
                        startActivityForResult(pick, REQ_DRIVER_RECOVER);
                    } catch (Exception e) {
                        Log.e(TAG, "file picker: " + e);
                        // If the picker can't start, the dialog is shown again with a reason, so
                        // the waiting thread is not left with no dialog on screen.
                        showDriverError(getString(R.string.driver_not_a_package));
                    }
                })
                .setNegativeButton(R.string.driver_close, (dialog, which) -> {
                    synchronized (dlgLock) {
                        dlgDone = true;
                        dlgLock.notifyAll();
                    }
                });
        // Going back to the system driver only makes sense with a custom one installed.
        File[] pkgs = new File(getExternalFilesDir(null), "drivers").listFiles((dir, name) -> DRIVER_FILE.matcher(name).find());
        if (pkgs != null && pkgs.length > 0) {
            // This button restarts the process instead of releasing the waiting thread.
            b.setNeutralButton(R.string.driver_system, (dialog, which) -> {
                dropCustomDriver();
                restartApp();
            });
        }
        b.show();
    }

    /**
     * lastExit indexes this array by the reason code of the last recorded exit and prints "?" for
     * codes outside it.
     */
    private static final String[] EXIT_REASONS = {
        "unknown", "exit self", "signaled", "low memory", "crash",
        "native crash", "not responding", "initialization failure",
        "permission change", "excessive resource usage", "user requested",
        "user stopped", "dependency died", "other", "freezer",
        "package state change", "package updated",
    };

    // App version, device and Android release, e.g.
    // “1.0 (versionCode 1), maker model, Android 14 (API 34)”.
    private String appLine() {
        String ver = "?";
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName + " (versionCode " + pi.getLongVersionCode() + ")";
        } catch (Exception e) {
            // keeps the placeholder
        }
        StringBuilder b = new StringBuilder(ver).append(", ");
        b.append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        b.append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        return b.toString();
    }

    /**
     * Returns "" when the package info can't be read. The value goes into download's User-Agent.
     */
    public static String appVersion() {
        try {
            return self.getPackageManager().getPackageInfo(self.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // The last recorded exit of the app's process, its reason written by name.
    private String lastExit() {
        // Any exception while reading the record gives "".
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Asks for a single record, the newest one.
            java.util.List<android.app.ApplicationExitInfo> l = am.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
            if (l.isEmpty()) {
                return "";
            }
            android.app.ApplicationExitInfo i = l.get(0);
            int reason = i.getReason();
            // Example: reason 6 with pss 204800 KB and rss 307200 KB prints "not responding
            // (reason 6, status 0) at <day> <time>, pss 200 MB, rss 300 MB: <description>", since
            // pss and rss come in kilobytes.
            return String.format(java.util.Locale.ROOT,
                    "%s (reason %d, status %d) at %tF %<tT, pss %d MB, rss %d MB: %s",
                    reason >= 0 && reason < EXIT_REASONS.length ? EXIT_REASONS[reason] : "?", reason, i.getStatus(),
                    i.getTimestamp(), i.getPss() / 1024, i.getRss() / 1024, i.getDescription());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Main-looper handler for the once-a-second stats loop; report is posted and removed from the
     * lifecycle callbacks.
     */
    private final Handler stats = new Handler(Looper.getMainLooper());

    private static final int REQ_DRIVER_RECOVER = 19528;

    /**
     * Runs on the driver thread. Native code gets the installed file name, or "".
     */
    private void importDriver(Uri uri) {
        nativeDriverPicked(installDriver(this, uri));
    }

    /**
     * The picked file's display name must end in .so, .zip or .adpkg, and "driver.zip" is assumed
     * when the provider gives no name. The file is copied beside the drivers folder and its first
     * bytes checked; only a zip or ELF then replaces the folder's driver. Returns the name or "",
     * and customDriver unpacks it on the next start.
     */
    public static String installDriver(Context c, Uri uri) {
        String name = "driver.zip";
        try (Cursor meta = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (meta != null && meta.moveToFirst() && !meta.isNull(0)) {
                name = new File(meta.getString(0)).getName();
            }
        } catch (Exception e) {
            // keeps the default name
        }
        if (!DRIVER_FILE.matcher(name).find()) {
            return "";
        }
        try {
            File dir = new File(c.getExternalFilesDir(null), "drivers");
            File tmp = new File(c.getExternalFilesDir(null), "driver.part");
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                copy(in, tmp);
            }
            if (driverKind(tmp) == 0) {
                tmp.delete();
                return "";
            }
            deleteTree(dir); // only one custom driver at a time
            dir.mkdirs();
            File dest = new File(dir, name);
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                return "";
            }
            return name;
        } catch (Exception e) {
            Log.e(TAG, "driver: " + e);
            return "";
        }
    }

    // 1 for a zip, 2 for an ELF library, 0 for anything else.
    private static int driverKind(File f) throws IOException {
        // A file whose first read returns fewer than four bytes counts as neither kind.
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(magic) != 4) {
                return 0;
            }
        }
        if (magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
            return 1;
        }
        if (magic[0] == 127 && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') {
            return 2;
        }
        return 0;
    }

    /**
     * If the picker fails to start, result 2 is sent with the exception text.
     */
    public static void pickLsfgDll() {
        self.runOnUiThread(() -> {
            try {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                self.startActivityForResult(pick, REQ_LSFG);
            } catch (Exception e) {
                Log.e(TAG, "Lossless.dll picker", e);
                nativeLsfgImported(2, e.toString());
            }
        });
    }

    private static final int REQ_LSFG = 19534;

    /**
     * Copies to a .tmp sibling first, so a file that fails the two-byte check never replaces a DLL
     * already in place. The old file is deleted just before the rename.
     */
    private void importLsfgDll(Uri uri) {
        File dest = new File(getExternalFilesDir(null), "Lossless.dll");
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("can't open the file");
            }
            copy(in, tmp);
            // A DLL starts with "MZ".
            byte[] head = new byte[2];
            try (InputStream probe = new FileInputStream(tmp)) {
                if (probe.read(head) != 2 || head[0] != 'M' || head[1] != 'Z') {
                    throw new IOException("not a Windows DLL - pick Lossless.dll");
                }
            }
            if (dest.exists() && !dest.delete()) {
                throw new IOException("can't replace the copy before");
            }
            if (!tmp.renameTo(dest)) {
                throw new IOException("can't put the copy in place");
            }
            Log.i(TAG, "Lossless.dll imported into " + dest + " (" + dest.length() + " bytes)");
            nativeLsfgImported(0, dest.getAbsolutePath());
        } catch (Exception e) {
            // The temporary copy is removed on any failure. Result 2 goes to native code with the
            // message, or with the exception text when there is no message.
            tmp.delete();
            Log.w(TAG, "Lossless.dll import", e);
            nativeLsfgImported(2, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static final int REQ_SAVE_IN = 19529;

    private static final int REQ_SAVE_OUT = 19530;

    private static final int REQ_SAVE_IN_TREE = 19532;

    /**
     * Result codes for nativeSaveDone; the second argument carries a name, "" or the error text.
     */
    private static final int SAVE_IMPORTED = 0;

    private static final int SAVE_EXPORTED = 1;

    private static final int SAVE_CANCELLED = 2;

    private static final int SAVE_NONE = 3;

    private static final int SAVE_FAILED = 4;

    // A save zip to import.
    public static void pickSaveImport() {
        pick(REQ_SAVE_IN, ValmeLinActivity::saveImportIntent);
    }

    // A folder to import a save from; the save folder is searched for in it.
    public static void pickSaveImportFolder() {
        pick(REQ_SAVE_IN_TREE, ValmeLinActivity::saveImportFolderIntent);
    }

    public static void pickSaveExport() {
        pick(REQ_SAVE_OUT, ValmeLinActivity::saveExportIntent);
    }

    private static final int REQ_LOG = 19527;

    /**
     * If the picker fails to start, "" is sent as the folder name.
     */
    public static void pickLogFolder() {
        self.runOnUiThread(() -> {
            try {
                self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_LOG);
            } catch (Exception e) {
                Log.e(TAG, "log folder picker", e);
                nativeLogFolderPicked("");
            }
        });
    }

    // The picked log folder's path within its volume, "/" for the volume's root.
    public static String logFolderName() {
        // Example: the tree id "primary:Documents/logs" gives "Documents/logs", and "primary:"
        // gives "/". An id without a colon is returned whole. Returns "" when no usable folder is
        // saved.
        Uri tree = logTree();
        if (tree == null) {
            return "";
        }
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        if (colon >= 0) {
            id = id.substring(colon + 1);
        }
        return id.isEmpty() ? "/" : id;
    }

    /**
     * Both names are looked up directly in the picked folder, not in its subfolders.
     */
    private static final String LOG_NAME = "totkrecomp-log.txt";

    private static final String LOG_PREVIOUS = "totkrecomp-log-previous.txt";

    /**
     * Returns the saved tree only when the app still holds a persisted write grant for exactly
     * that URI and the tree's root document can still be queried. Otherwise it returns null, so
     * callers skip the log instead of failing.
     */
    private static Uri logTree() {
        SharedPreferences prefs = self.getSharedPreferences("totkrecomp", MODE_PRIVATE);
        String saved = prefs.getString("logTree", null);
        if (saved == null) {
            return null;
        }
        Uri tree = Uri.parse(saved);
        boolean permitted = false;
        for (UriPermission p : self.getContentResolver().getPersistedUriPermissions()) {
            // Any matching grant is enough; the loop keeps going after a match but the result
            // stays true.
            permitted |= p.getUri().equals(tree) && p.isWritePermission();
        }
        if (!permitted) {
            return null;
        }
        // The folder must still be there.
        String root = DocumentsContract.getTreeDocumentId(tree);
        Uri probe = DocumentsContract.buildDocumentUriUsingTree(tree, root);
        try (Cursor c = self.getContentResolver().query(probe, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.moveToFirst() ? tree : null;
        } catch (Exception e) {
            return null;
        }
    }

    // A descriptor of the log file in the picked folder, or -1. At the start of
    // a run the log before is kept as “totkrecomp-log-previous.txt”.
    public static int openLog(boolean firstForTheRun) {
        // Order matters at the run's first open: the old previous log is deleted, the current log
        // is renamed to the previous name, and then a fresh log is created.
        Uri tree = logTree();
        if (tree == null) {
            return -1;
        }
        try {
            ContentResolver cr = self.getContentResolver();
            String parent = DocumentsContract.getTreeDocumentId(tree);
            java.util.List<Doc> existing = self.children(tree, parent);
            Doc log = named(existing, LOG_NAME);
            Doc previous = named(existing, LOG_PREVIOUS);
            if (firstForTheRun && log != null) {
                if (previous != null) {
                    DocumentsContract.deleteDocument(cr, DocumentsContract.buildDocumentUriUsingTree(tree, previous.id));
                }
                Uri logDoc = DocumentsContract.buildDocumentUriUsingTree(tree, log.id);
                DocumentsContract.renameDocument(cr, logDoc, LOG_PREVIOUS);
                log = null; // created anew below
            }
            Uri doc = log != null ? DocumentsContract.buildDocumentUriUsingTree(tree, log.id) : null;
            if (doc == null) {
                doc = DocumentsContract.createDocument(cr, DocumentsContract.buildDocumentUriUsingTree(tree, parent), "text/plain", LOG_NAME);
            }
            if (doc == null) {
                return -1;
            }
            // "wt" truncates at the start of the run, and "wa" appends on later opens in the same
            // run. detachFd passes ownership of the descriptor to the caller.
            ParcelFileDescriptor pfd = cr.openFileDescriptor(doc, firstForTheRun ? "wt" : "wa");
            return pfd != null ? pfd.detachFd() : -1;
        } catch (Exception e) {
            Log.w(TAG, "log file in the picked folder", e);
            return -1;
        }
    }

    /**
     * Runs on the saves thread. findSave locates the folder holding the slot folders, which is
     * copied into a fresh <save>.importing folder and then swapped in by installSave. Any
     * exception is reported as SAVE_FAILED with its message.
     */
    private void importSave(Uri tree) {
        try {
            Doc saves = findSave(tree, treeRoot(tree), 0);
            if (saves == null) {
                nativeSaveDone(SAVE_NONE, "");
                return;
            }
            File tmp = importTmp();
            copySaveTree(tree, saves, tmp);
            installSave(tmp);
        } catch (Exception e) {
            Log.e(TAG, "save import", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Reads the zip twice through the content resolver: first to find the save root, then to
     * extract only the entries below it.
     */
    private void importSaveZip(Uri uri) {
        try {
            java.util.regex.Pattern slot = java.util.regex.Pattern.compile(
                    "(?:^|.*/)slot_0[0-9]/progress\\.sav$");
            // The save root is the shallowest folder holding a slot_0N/progress.sav.
            String imported = null;
            try (ZipInputStream zin = new ZipInputStream(getContentResolver().openInputStream(uri))) {
                java.util.zip.ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    String nm = e.getName().replace('\\', '/');
                    if (slot.matcher(nm).matches()) {
                        // All slot names are as long as "slot_00", so this strips the slot and the
                        // file name. For example, "Backup/save/slot_01/progress.sav" gives
                        // "Backup/save/", and a slot at the zip's top level gives "".
                        String folder = nm.substring(0, nm.length() - "slot_00/progress.sav".length());
                        // The shortest prefix wins, so a copy nested deeper in the zip is ignored.
                        if (imported == null || folder.length() < imported.length()) {
                            imported = folder;
                        }
                    }
                }
            }
            if (imported == null) {
                nativeSaveDone(SAVE_NONE, "");
                return;
            }
            File tmp = importTmp();
            // Each output path is resolved and must lie under tmp's canonical path plus a
            // separator. An entry that resolves anywhere else aborts the import.
            String guard = tmp.getCanonicalPath() + File.separator;
            int got = 0;
            try (ZipInputStream zin = new ZipInputStream(getContentResolver().openInputStream(uri))) {
                java.util.zip.ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    String name = e.getName().replace('\\', '/');
                    // Entries outside the root, and the root's own entry, are skipped. With root
                    // "Backup/save/", the entry "Backup/save/slot_01/progress.sav" lands at
                    // tmp/slot_01/progress.sav.
                    if (!name.startsWith(imported) || name.length() == imported.length()) {
                        continue;
                    }
                    File out = new File(tmp, name.substring(imported.length()));
                    if (!out.getCanonicalPath().startsWith(guard)) {
                        throw new IOException("a bad path in the zip: " + name);
                    }
                    if (e.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are made here because a zip need not list its directory
                    // entries.
                    out.getParentFile().mkdirs();
                    try (OutputStream o = new FileOutputStream(out)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = zin.read(buf)) > 0) {
                            o.write(buf, 0, n);
                        }
                    }
                    got++;
                }
            }
            Log.i(TAG, "save zip: " + got + " files from \"" + imported + "\"");
            installSave(tmp);
        } catch (Exception e) {
            Log.e(TAG, "save import (zip)", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    // Moves the imported save in place; the save before is kept beside it.
    private void installSave(File tmp) throws IOException {
        // The current save is renamed to the first free name among <save>.before-import and
        // <save>.before-import-2 and up, the loop trying numbers up to 99.
        File slot = new File(nativeSaveDir());
        File before = new File(slot.getParentFile(), slot.getName() + ".before-import");
        for (int n = 2; before.exists() && n < 100; n++) {
            before = new File(slot.getParentFile(), slot.getName() + ".before-import-" + n);
        }
        boolean had = slot.exists();
        // A missing current save is not an error. had records whether a save exists, both to move
        // it aside and to restore it.
        if (had && !slot.renameTo(before)) {
            throw new IOException("can't move the current save aside");
        }
        // If the new save can't be moved in, the old one is put back before failing, so the save
        // folder isn't left missing.
        if (!tmp.renameTo(slot)) {
            if (had) {
                before.renameTo(slot);
            }
            throw new IOException("can't put the imported save in place");
        }
        Log.i(TAG, "save imported into " + slot + (had ? ", the one before kept as " + before.getName() : ""));
        // Native code gets the name the old save was kept under, or "" when there was none.
        nativeSaveDone(SAVE_IMPORTED, had ? before.getName() : "");
    }

    private static Intent saveImportIntent() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        return i;
    }

    /**
     * saveZipName runs when this intent is built, which is on the UI thread as the picker starts,
     * so the suggested name carries that moment's time.
     */
    private static Intent saveExportIntent() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_TITLE, saveZipName());
        return i;
    }

    private static Intent saveImportFolderIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /**
     * The intent is built lazily on the UI thread, and any failure in building it or starting the
     * picker is reported as SAVE_FAILED.
     */
    private static void pick(final int req, final java.util.function.Supplier<Intent> intent) {
        self.runOnUiThread(() -> {
            try {
                self.startActivityForResult(intent.get(), req);
            } catch (Exception e) {
                Log.e(TAG, "save picker", e);
                nativeSaveDone(SAVE_FAILED, e.toString());
            }
        });
    }

    /**
     * "wt" truncates an existing target. finish writes the zip's closing records, while the try
     * block closes the underlying stream. The reported name is the provider's display name when it
     * gives one, else the URI's last segment.
     */
    private void exportSaveZip(Uri out) {
        try {
            File slot = new File(nativeSaveDir());
            if (!slot.isDirectory()) {
                nativeSaveDone(SAVE_NONE, "");
                return;
            }
            try (OutputStream os = getContentResolver().openOutputStream(out, "wt")) {
                if (os == null) {
                    throw new IOException("can't write there");
                }
                ZipOutputStream zip = new ZipOutputStream(os);
                zipTree(zip, slot, "");
                zip.finish();
            }
            String name = out.getLastPathSegment();
            try (Cursor c = getContentResolver().query(out, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } catch (Exception e) {
                // The URI's last segment stays the name.
            }
            Log.i(TAG, "save exported from " + slot + " as " + name);
            nativeSaveDone(SAVE_EXPORTED, name);
        } catch (Exception e) {
            Log.e(TAG, "save export", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Entry names are paths relative to the save folder, sorted within each folder for a stable
     * order. Each folder gets an empty entry ending in "/" before its contents, e.g. slot_01/ and
     * then slot_01/progress.sav. An unreadable file stops the whole export with an explanatory
     * message.
     */
    private void zipTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String entry = prefix + f.getName();
            if (!f.canRead()) {
                throw new IOException(entry + " can't be read: another app put it there, and it keeps that app's owner. Bring a save in with Import saves instead (the folder there now is kept beside it).");
            }
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(entry + "/"));
                zip.closeEntry();
                zipTree(zip, f, entry + "/");
            } else {
                zip.putNextEntry(new ZipEntry(entry));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        zip.write(buf, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    // “TOTK 1.4.3 save 2024-03-18 17.42.zip”: the version from the save
    // path, and the current time.
    private static String saveZipName() {
        // Example: a save path containing "/v121/save/" gives version "1.2.1". Without such a
        // part, the fixed default is used. The time writes "." between hours and minutes.
        String save = nativeSaveDir();
        String version = "1.4.3";
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("/v(\\d)(\\d)(\\d)/save/").matcher(save);
        if (m.find()) {
            version = m.group(1) + "." + m.group(2) + "." + m.group(3);
        }
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm", java.util.Locale.ROOT)
                .format(new java.util.Date());
        return new StringBuilder("TOTK ").append(version).append(" save ").append(day).append(".zip").toString();
    }

    /**
     * Sets the variable in this process's environment, replacing any earlier value. A failure is
     * thrown as ErrnoException.
     */
    private static void setenv(String k, String v) throws ErrnoException {
        Os.setenv(k, v, true);
    }

    // What the search of the picked game folder found.
    private Doc exefs, romfs, romfsImage, romfsImageDir, preGame, preId, preLib;

    /**
     * Tree the romfs documents belong to; openRomfsFile builds their URIs from it while the native
     * builder runs.
     */
    private Uri romfsTree;

    // Entries the file provider listed twice, counted for the log.
    private int listedTwice;

    // What the search looked at, for the message when nothing was found.
    private final StringBuilder searched = new StringBuilder();

    /**
     * Counts every folder visited. Only the first 24 are described in searched, and importGame
     * adds "; ..." when more were visited.
     */
    private int searchedDirs;

    /**
     * Progress counters shared by the copy helpers. copied grows with each block, reported holds
     * the value last sent, and total is the expected sum. Each import route resets copied and
     * reported.
     */
    private long copied, total, reported;

    /**
     * Held across openRomfsFile calls so one provider client serves every file of a build.
     * closeRomfsClient releases it after the build, or after a RemoteException.
     */
    private ContentProviderClient romfsClient;

    /**
     * Last open error, set when openRomfsFile gives up and appended to the build error shown to
     * the user.
     */
    private String romfsOpenError;

    /**
     * Returns the first entry with exactly this name; case matters and null names never match.
     */
    private static Doc named(java.util.List<Doc> l, String name) {
        for (Doc d : l) {
            if (d.name != null && d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Lists the direct children of one folder through the provider. A size the provider leaves
     * null becomes -1, and a missing cursor gives an empty list. A name listed again is dropped
     * and counted in listedTwice, so the first listing wins.
     */
    private java.util.List<Doc> children(Uri tree, String parent) {
        java.util.List<Doc> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        Uri dir = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor c = getContentResolver().query(dir, new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                d.size = c.isNull(3) ? -1 : c.getLong(3);
                // A name listed twice is kept once.
                if (d.name != null && !seen.add(d.name)) {
                    listedTwice++;
                    continue;
                }
                out.add(d);
            }
        }
        return out;
    }

    // Searches the picked tree, up to four levels deep, for exefs (main and
    // main.npdm), romfs (Pack/ and Mals/) or a romfs.bin, and a prebuilt smogame.so.
    private void find(Uri tree, Doc dir, int depth) {
        // Stops below depth 4, and at once when exefs and some form of romfs are both known. The
        // rest of a loop already underway still calls in, and those calls return here.
        if (depth > 4 || (exefs != null && (romfs != null || romfsImage != null))) {
            return;
        }
        java.util.List<Doc> docs = children(tree, dir.id);
        // Describes the folder's item count and which known names it holds, e.g. "(picked): 3
        // items exefs/ romfs/".
        if (searchedDirs++ < 24) {
            StringBuilder card = new StringBuilder()
                    .append(named(docs, "main") != null ? " main" : "")
                    .append(named(docs, "main.npdm") != null ? " main.npdm" : "")
                    .append(named(docs, "Pack") != null ? " Pack/" : "")
                    .append(named(docs, "Mals") != null ? " Mals/" : "")
                    .append(named(docs, "romfs.bin") != null ? " romfs.bin" : "")
                    .append(named(docs, "exefs") != null ? " exefs/" : "")
                    .append(named(docs, "romfs") != null ? " romfs/" : "");
            searched.append(searched.length() > 0 ? "; " : "").append(depth == 0 ? "(picked)" : dir.name)
                    .append(": ").append(docs.size()).append(" items").append(card);
        }
        // A prebuilt game library is taken only when all three files sit in the same folder, and
        // the first such folder wins.
        if (preLib == null && named(docs, "smogame.so") != null && named(docs, "smogame.so.id") != null && named(docs, "smogame.so.game") != null) {
            preLib = named(docs, "smogame.so");
            preId = named(docs, "smogame.so.id");
            preGame = named(docs, "smogame.so.game");
        }
        // The folder holding main and main.npdm is taken as exefs, whatever its own name.
        if (exefs == null && named(docs, "main") != null && named(docs, "main.npdm") != null) {
            exefs = dir;
        }
        Doc pack = named(docs, "Pack"), mals = named(docs, "Mals");
        // Pack and Mals must both be folders; files with those names don't count.
        if (romfs == null && pack != null && pack.dir && mals != null && mals.dir) {
            romfs = dir;
        }
        Doc bin = named(docs, "romfs.bin");
        if (romfsImage == null && bin != null && !bin.dir) {
            romfsImage = bin;
            romfsImageDir = dir;
        }
        // The found exefs and romfs folders are not searched further, and neither are folders
        // named Pack, which keeps the search out of the large data trees.
        if (dir != romfs && dir != exefs) {
            for (Doc d : docs) {
                // Package files mean the game is not unpacked yet.
                String ext = d.name == null ? "" : d.name.toLowerCase();
                // A package file anywhere in the searched folders makes a failed search report
                // result 3 instead of 2.
                if (ext.endsWith(".nsp") || ext.endsWith(".xci") || ext.endsWith(".nca") || ext.endsWith(".nsz") || ext.endsWith(".xcz")) {
                    packages = true;
                }
                if (d.dir && !"Pack".equals(d.name)) {
                    find(tree, d, depth + 1);
                }
            }
        }
    }

    private boolean packages;

    /**
     * Runs on the import thread. Clears the search state, searches the tree and reads the version
     * from exefs/main. Then takes the first route that applies: a romfs.bin image, an in-place
     * link, a build by path with all-files access, or a build through the provider. Any exception,
     * including an overflowing byte total, ends with result 5 and the exception as detail.
     */
    private void importGame(final Uri tree) {
        nativeImportLooking();
        try {
            // These fields are instance state reused across imports, so each run clears them
            // first.
            romfs = exefs = preGame = preId = preLib = romfsImageDir = romfsImage = null;
            listedTwice = 0;
            packages = false;
            searched.setLength(0);
            searchedDirs = 0;
            find(tree, treeRoot(tree), 0);
            if (exefs == null || (romfs == null && romfsImage == null)) {
                String card = (exefs == null ? "no folder with main and main.npdm" : "exefs/ found")
                    + ", " + (romfs == null && romfsImage == null ? "no folder with Pack/ and Mals/ nor a romfs.bin" : "romfs found")
                    + " - looked in " + searched + (searchedDirs > 24 ? "; ..." : "");
                Log.w(TAG, "game files: " + card);
                nativeImportDetail(card);
                // The detail says what was and wasn't found and where the search looked.
                nativeImportDone(packages ? 3 : 2);
                return;
            }
            // The game version is read from the header of exefs/main.
            Doc main = named(children(tree, exefs.id), "main");
            // The loop fills all 72 bytes unless the file ends first.
            byte[] header = new byte[72];
            try (InputStream hin = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, main.id))) {
                int got = 0, n;
                while (got < header.length && (n = hin.read(header, got, header.length - got)) > 0) {
                    got += n;
                }
            }
            int version = nativeGameVersion(header);
            if (version == 0) {
                nativeImportDone(4);
                return;
            }
            // A romfs.bin takes precedence over a romfs folder when the search found both.
            if (romfsImage != null) {
                importImage(tree, version);
                return;
            }
            if (importInPlace) {
                importInPlace(tree, version);
                return;
            }
            // copyByPath returns false when it can't reach the folder by its path, and the import
            // then falls through to the provider build.
            if (copyByPath(tree, version)) {
                return;
            }
            romfsTree = tree;
            romfsFiles.clear();
            romfsPaths.clear();
            // The romfs file list is built only for the provider route; the other routes don't use
            // it.
            listFiles(tree, romfs, "");
            if (listedTwice > 0) {
                Log.w(TAG, "the file provider listed " + listedTwice + " entries twice: once each kept");
            }
            // Paths are relative to the romfs folder, so Version.txt is looked up as
            // System/Version.txt, and "" is passed when it is absent.
            int at = romfsPaths.indexOf("System/Version.txt");
            boolean ok = nativeCheckRomfs(version,
                romfsPaths.toArray(new String[0]),
                at >= 0 ? readText(tree, romfsFiles.get(at)) : "");
            java.util.List<Doc> files = romfsFiles;
            if (!ok) {
                files.clear();
                romfsPaths.clear();
                nativeImportDone(6);
                return;
            }
            long bytes = 0;
            for (Doc d : files) {
                // addExact throws ArithmeticException on overflow, which the outer catch reports
                // as result 5.
                bytes = Math.addExact(bytes, d.size);
            }
            String gameId = DocumentsContract.getTreeDocumentId(tree);
            // Example: the tree id "primary:Games/Game" passes "Games/Game" as the game id.
            File slot = new File(nativeImportBegin(gameId.substring(gameId.lastIndexOf(':') + 1), version));
            // Progress counts exefs plus all romfs file sizes, since the native builder reads
            // every romfs file.
            copied = reported = 0;
            total = Math.addExact(bytes, treeBytes(tree, exefs));
            copyTree(tree, exefs, new File(slot, "exefs"));
            // The prebuilt library is copied only when the trimmed first 64 bytes of
            // smogame.so.game equal the version number. Its bytes are not counted in total.
            if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
                copyDoc(tree, preId, new File(slot, "smogame.so.id"));
                copyDoc(tree, preLib, new File(slot, "smogame.so"));
                Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
            }
            nativeImportProgress(copied, total);
            // The native builder opens the romfs files through openRomfsFile.
            long[] sizes = new long[files.size()];
            // Sizes are passed in the same order as the paths, so index i describes romfsFiles
            // entry i.
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = files.get(i).size;
            }
            // Cleared before the build so that an error left from an earlier import isn't reported
            // again.
            romfsOpenError = null;
            String built;
            try {
                built = nativeBuildRomfs(romfsPaths.toArray(new String[0]), sizes);
            } finally {
                // The provider client is released even when the build throws.
                closeRomfsClient();
            }
            // Both lists are cleared so they don't keep the documents after the build.
            files.clear();
            romfsPaths.clear();
            if (built != null) {
                // The open error is added to the detail only when a file failed to open; other
                // build errors are only logged.
                if (romfsOpenError != null) {
                    nativeImportDetail(built + " - " + romfsOpenError);
                }
                Log.e(TAG, "game data image: " + built);
                nativeImportDone(5);
            } else {
                nativeImportDone(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "game files: " + e);
            nativeImportDetail(e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            nativeImportDone(5);
        }
    }

    // With all-files access, romfs is built from the folder by its path
    // instead of through the file provider.
    private boolean copyByPath(Uri tree, int version) throws IOException {
        // Needs all-files access and a readable System/RegionLangMask.txt under the resolved path,
        // which shows the folder can be reached directly. If either check fails, it returns false
        // and the caller goes on to the provider route. Once past these checks it always reports a
        // result and returns true.
        if (!Environment.isExternalStorageManager()) {
            return false;
        }
        String path = documentPath(romfs.id);
        if (path == null || !new File(path, "System/RegionLangMask.txt").canRead()) {
            return false;
        }
        if (!nativeCheckRomfsDir(version, path)) {
            nativeImportDone(6);
            return true;
        }
        String gameId = DocumentsContract.getTreeDocumentId(tree);
        File slot = new File(nativeImportBegin(gameId.substring(gameId.lastIndexOf(':') + 1), version));
        copied = reported = 0;
        // Only exefs is counted, because the native builder reads the romfs by path itself.
        total = treeBytes(tree, exefs);
        copyTree(tree, exefs, new File(slot, "exefs"));
        if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
            copyDoc(tree, preId, new File(slot, "smogame.so.id"));
            copyDoc(tree, preLib, new File(slot, "smogame.so"));
            Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
        }
        nativeImportProgress(copied, total);
        Log.i(TAG, "game data copied by its path: " + path);
        String error = nativeBuildRomfsDir(path);
        if (error != null) {
            Log.e(TAG, "game data image: " + error);
            nativeImportDone(5);
            return true;
        }
        nativeImportDone(0);
        return true;
    }

    /**
     * Writes romfs.link instead of copying the game data, so the folder must stay where it is.
     * exefs and any matching prebuilt library are still copied into the slot.
     */
    private void importInPlace(Uri tree, int version) throws IOException {
        // Same probe as copyByPath, but here a failure ends the import with result 5 and a detail
        // instead of falling back.
        String path = documentPath(romfs.id);
        if (path == null || !new File(path, "System/RegionLangMask.txt").canRead()) {
            nativeImportDetail("this folder can't be used in place (" + (path != null ? path : romfs.id)
                + "): choose Copy them, or a folder on the phone's storage");
            nativeImportDone(5);
            return;
        }
        if (!nativeCheckRomfsDir(version, path)) {
            nativeImportDone(6);
            return;
        }
        String gameId = DocumentsContract.getTreeDocumentId(tree);
        File slot = new File(nativeImportBegin(gameId.substring(gameId.lastIndexOf(':') + 1), version));
        copied = reported = 0;
        total = treeBytes(tree, exefs);
        copyTree(tree, exefs, new File(slot, "exefs"));
        if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
            copyDoc(tree, preId, new File(slot, "smogame.so.id"));
            copyDoc(tree, preLib, new File(slot, "smogame.so"));
            Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
        }
        nativeImportProgress(copied, total);
        // romfs.link holds the path of the romfs folder.
        try (OutputStream o = new FileOutputStream(new File(slot, "romfs.link"))) {
            o.write((path + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Log.i(TAG, "game data used in place: " + path);
        nativeImportDone(0);
    }

    /**
     * The image is checked first through a provider descriptor, which is detached and handed to
     * native code. In place, romfs.link points at the image's path and a new descriptor is opened
     * for the final step. Otherwise the image is copied into the slot as romfs.bin and opened from
     * there.
     */
    private void importImage(Uri tree, int version) throws IOException {
        if (!nativeCheckRomfsImage(version, docFd(tree, romfsImage))) {
            nativeImportDone(6);
            return;
        }
        // In place, the romfs.bin is used by its path instead of being copied.
        boolean inPlace = importInPlace;
        String path = null;
        if (inPlace) {
            String dir = documentPath(romfsImageDir.id);
            if (dir != null) {
                path = new File(dir, romfsImage.name).getPath();
            }
            if (path == null || !new File(path).canRead()) {
                nativeImportDetail("this romfs.bin can't be used in place (" + (path != null ? path : romfsImage.id) + "): choose Copy them, or a folder on the phone's storage");
                nativeImportDone(5);
                return;
            }
        }
        String gameId = DocumentsContract.getTreeDocumentId(tree);
        File slot = new File(nativeImportBegin(gameId.substring(gameId.lastIndexOf(':') + 1), version));
        copied = reported = 0;
        // The image counts toward total only when it will be copied, and an unknown size of -1
        // counts as 0.
        total = Math.addExact(path != null ? 0 : Math.max(romfsImage.size, 0), treeBytes(tree, exefs));
        copyTree(tree, exefs, new File(slot, "exefs"));
        if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
            copyDoc(tree, preId, new File(slot, "smogame.so.id"));
            copyDoc(tree, preLib, new File(slot, "smogame.so"));
            Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
        }
        nativeImportProgress(copied, total);
        int fd;
        if (path != null) {
            try (OutputStream o = new FileOutputStream(new File(slot, "romfs.link"))) {
                o.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "game data used in place: " + path);
            fd = docFd(tree, romfsImage);
        } else {
            File bin = new File(slot, "romfs.bin");
            try (InputStream in = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, romfsImage.id));
                OutputStream out = new FileOutputStream(bin)) {
                if (in == null) {
                    throw new IOException("Could not open " + romfsImage.name);
                }
                byte[] buf = new byte[1024 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    copied += n;
                    // Progress is sent after more than 16 MiB (16777216 bytes) since the last
                    // report. With full 1 MiB reads that happens at 17 MiB, then at 34 MiB.
                    if (copied - reported > 16 * 1024 * 1024) {
                        reported = copied;
                        nativeImportProgress(copied, total);
                    }
                }
            }
            // The size is checked only when the provider reported one.
            if (romfsImage.size >= 0 && bin.length() != romfsImage.size) {
                throw new IOException("romfs.bin copied with " + bin.length() + " of " + romfsImage.size + " bytes");
            }
            Log.i(TAG, "game data copied: " + bin.length() + " bytes");
            fd = ParcelFileDescriptor.open(bin, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
        }
        // Progress is set to complete before the final native step.
        nativeImportProgress(total, total);
        String built = nativeImageLoose(fd);
        if (built != null) {
            nativeImportDone(5);
        } else {
            nativeImportDone(0);
        }
    }

    /**
     * The temporary folder sits beside the save folder as <save>.importing, and any leftover from
     * an earlier run is removed. Because it is a sibling, installSave's rename stays within the
     * same parent folder.
     */
    private File importTmp() {
        File dest = new File(nativeSaveDir());
        File tmp = new File(dest.getParentFile(), dest.getName() + ".importing");
        deleteTree(tmp);
        return tmp;
    }

    /**
     * Runs on the mod-import thread. Finds the first folder holding romfs and derives a folder
     * name from it. Then either writes <name>.link with the folder's path, or copies romfs and the
     * .txt files beside it. Each way removes the other form of a mod with the same name, and
     * native code gets "1|name" or "0|message".
     */
    private void importMod(Uri uri) {
        File tmp = null;
        try {
            // The picked root is built by hand so its display name is known, since modFolder may
            // return the root itself as the mod folder.
            Doc tree = new Doc();
            tree.id = DocumentsContract.getTreeDocumentId(uri);
            tree.dir = true;
            try (Cursor c = getContentResolver().query(
                DocumentsContract.buildDocumentUriUsingTree(uri, tree.id),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    tree.name = c.getString(0);
                }
            }
            Doc mod = modFolder(uri, tree, 0);
            if (mod == null) {
                nativeModImportDone("0|No romfs folder in the selected folder.");
                return;
            }
            // Characters other than letters, digits, space, . _ ( ) and - become _, so "My Mod
            // [v2]!" becomes "My Mod _v2__". A name that is empty or starts with a dot becomes
            // "mod", and the result is then cut to 80 characters.
            String safe = mod.name == null ? "mod"
                    : mod.name.replaceAll("[^A-Za-z0-9 ._()\\-]", "_").trim();
            if (safe.isEmpty() || safe.startsWith(".")) {
                safe = "mod";
            }
            if (safe.length() > 80) {
                safe = safe.substring(0, 80);
            }
            File dest = new File(modsDir != null ? modsDir : new File(getExternalFilesDir(null), "mods").getPath());
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Could not create the mods folder.");
            }
            if (modInPlace) {
                String path = documentPath(mod.id);
                // In place, the mod folder must resolve to a path that has a romfs folder there.
                if (path == null || !new File(path, "romfs").isDirectory()) {
                    throw new IOException("This folder can't be used in place; choose Game files: Copy them, or a folder on the phone's storage.");
                }
                deleteTree(new File(dest, safe)); // a copied mod of the same name
                try (OutputStream o = new FileOutputStream(new File(dest, safe + ".link"))) {
                    o.write((path + "\n").getBytes(StandardCharsets.UTF_8));
                }
                nativeModImportDone("1|" + safe);
                return;
            }
            new File(dest, safe + ".link").delete(); // an in-place mod of the same name
            // Copying goes into a hidden .import-<name> folder first. The finished mod is renamed
            // into place only after everything is copied, and finally removes the leftover on
            // failure.
            tmp = new File(dest, ".import-" + safe);
            deleteTree(tmp);
            copyDocs(uri, named(children(uri, mod.id), "romfs"), new File(tmp, "romfs"));
            // .txt files beside romfs/ come along.
            for (Doc f : children(uri, mod.id)) {
                if (!f.dir && f.name != null && !f.name.contains("/") && f.name.toLowerCase().endsWith(".txt")) {
                    copyDoc(uri, f, new File(tmp, f.name));
                }
            }
            File out = new File(dest, safe);
            deleteTree(out);
            if (!tmp.renameTo(out)) {
                throw new IOException("Could not move the mod into place.");
            }
            // Nulled so that finally leaves the moved mod alone.
            tmp = null;
            nativeModImportDone("1|" + safe);
        } catch (Exception e) {
            Log.e(TAG, "mod import", e);
            nativeModImportDone("0|" + e.getMessage());
        } finally {
            if (tmp != null) {
                deleteTree(tmp);
            }
        }
    }

    // The first folder, up to three levels deep, that holds a romfs folder.
    private Doc modFolder(Uri tree, Doc dir, int depth) {
        // Checks the picked folder and folders up to three levels below it. The search is
        // depth-first and returns the first match in listing order.
        java.util.List<Doc> docs = children(tree, dir.id);
        Doc romfs = named(docs, "romfs");
        if (romfs != null && romfs.dir) {
            return dir;
        }
        if (depth >= 3) {
            return null;
        }
        for (Doc d : docs) {
            if (d.dir) {
                Doc found = modFolder(tree, d, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A Doc for the tree's own root document; its name stays null.
     */
    private Doc treeRoot(Uri tree) {
        Doc d = new Doc();
        d.id = DocumentsContract.getTreeDocumentId(tree);
        d.dir = true;
        return d;
    }

    // The first folder, up to four levels deep, with a slot_0N/progress.sav.
    private Doc findSave(Uri tree, Doc dir, int depth) {
        // A folder counts when one of its subfolders is named slot_00 to slot_09 and holds
        // progress.sav. Folders up to four levels below the picked one are checked, and the first
        // match in listing order wins.
        java.util.List<Doc> docs = children(tree, dir.id);
        for (Doc d : docs) {
            if (d.dir && d.name != null && d.name.matches("slot_0[0-9]")
                    && named(children(tree, d.id), "progress.sav") != null) {
                return dir;
            }
        }
        if (depth >= 4) {
            return null;
        }
        for (Doc d : docs) {
            if (d.dir) {
                Doc found = findSave(tree, d, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Creates dest if needed and copies the tree recursively. Children whose name is null or
     * contains "/" are skipped, so every output stays a direct child of its dest.
     */
    private void copyDocs(Uri tree, Doc dir, File dest) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Could not create " + dest.getName());
        }
        for (Doc d : children(tree, dir.id)) {
            if (d.name == null || d.name.contains("/")) {
                continue;
            }
            if (d.dir) {
                copyDocs(tree, d, new File(dest, d.name));
            } else {
                copyDoc(tree, d, new File(dest, d.name));
            }
        }
    }

    /**
     * Makes dest and copies every child recursively with 64 KiB buffers, without tracking
     * progress.
     */
    private void copySaveTree(Uri tree, Doc dir, File dest) throws IOException {
        if (!dest.mkdirs() && !dest.isDirectory()) {
            throw new IOException("can't make " + dest);
        }
        ContentResolver cr = getContentResolver();
        for (Doc d : children(tree, dir.id)) {
            if (d.name == null || d.name.contains("/")) continue;
            File out = new File(dest, d.name);
            if (d.dir) {
                copySaveTree(tree, d, out);
            } else {
                try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, d.id));
                    OutputStream o = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        o.write(buf, 0, n);
                    }
                }
            }
        }
    }

    // Copies a tree and reports the import progress every 16 MiB.
    private void copyTree(Uri tree, Doc dir, File dest) throws IOException {
        // Reads in 1 MiB blocks, adding to copied. The caller must set total beforehand for the
        // reports to mean anything.
        dest.mkdirs();
        for (Doc d : children(tree, dir.id)) {
            if (d.name == null || d.name.contains("/")) continue;
            File out = new File(dest, d.name);
            if (d.dir) {
                copyTree(tree, d, out);
            } else {
                try (InputStream in = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, d.id));
                    OutputStream o = new FileOutputStream(out)) {
                    byte[] buf = new byte[1024 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        o.write(buf, 0, n);
                        copied += n;
                        if (copied - reported > 16 * 1024 * 1024) {
                            reported = copied;
                            nativeImportProgress(copied, total);
                        }
                    }
                }
            }
        }
    }

    // The file system path of a document id ("primary:Download/x" or
    // "raw:/path"), only when it is a folder.
    private static String documentPath(String id) {
        if (id == null) {
            return null;
        }
        String path;
        if (id.startsWith("raw:")) {
            path = id.substring(4);
        } else {
            int colon = id.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String volume = id.substring(0, colon);
            String rel = id.substring(colon + 1);
            // Example: "primary:Download/x" gives <external storage>/Download/x, "ABCD-1234:Games"
            // gives /storage/ABCD-1234/Games, and "raw:/sdcard/x" gives /sdcard/x. The path is
            // returned only when it is an existing folder; otherwise the result is null.
            File root = "primary".equalsIgnoreCase(volume)
                    ? Environment.getExternalStorageDirectory()
                    : new File("/storage/" + volume);
            path = rel.isEmpty() ? root.getPath() : new File(root, rel).getPath();
        }
        return new File(path).isDirectory() ? path : null;
    }

    // The first 64 bytes of a document as text, "" when it can't be read.
    private String readText(Uri tree, Doc doc) {
        // Makes a single read, so a provider that returns fewer bytes gives a shorter text. Any
        // failure, including a null stream, gives "".
        try (InputStream in = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, doc.id))) {
            byte[] buf = new byte[64];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The descriptor is detached, so ownership passes to the caller. Failure throws rather than
     * returning -1.
     */
    private int docFd(Uri tree, Doc doc) throws IOException {
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(DocumentsContract.buildDocumentUriUsingTree(tree, doc.id), "r");
        if (pfd != null) {
            return pfd.detachFd();
        }
        throw new IOException("Could not open " + doc.name);
    }

    /**
     * Sums the file sizes under dir recursively, counting an unknown size as 0.
     */
    private long treeBytes(Uri tree, Doc dir) {
        long total = 0;
        for (Doc d : children(tree, dir.id)) {
            total += d.dir ? treeBytes(tree, d) : Math.max(d.size, 0);
        }
        return total;
    }

    /**
     * A null stream from the provider is turned into an IOException naming the document.
     */
    private void copyDoc(Uri tree, Doc doc, File dest) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, doc.id))) {
            if (in == null) {
                throw new IOException("Could not open " + doc.name);
            }
            copy(in, dest);
        }
    }

    /**
     * Collects every file under dir with its path relative to the starting folder, e.g.
     * "Pack/Actor/x.pack". An unknown size aborts, because the sizes are handed to the native
     * builder.
     */
    private void listFiles(Uri tree, Doc dir, String prefix) throws IOException {
        for (Doc d : children(tree, dir.id)) {
            String path = prefix + d.name;
            if (d.dir) {
                listFiles(tree, d, path + "/");
            } else if (d.size < 0) {
                throw new IOException("The file provider did not report a size for " + d.name + ". Copy the extracted game files to a local folder and select it again.");
            } else {
                romfsFiles.add(d);
                romfsPaths.add(path);
            }
        }
    }

    // Opens a romfs file for the native builder; up to three tries, waiting a
    // second longer after each.
    private int openRomfsFile(int index) {
        // Called from the native builder during nativeBuildRomfs, with an index into romfsFiles.
        // Waits 1 s after the first failure and 2 s after the second. After the third failure it
        // keeps the error in romfsOpenError and returns -1, and an interrupt also returns -1.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(romfsTree, romfsFiles.get(index).id);
        int attempt = 1;
        while (true) {
            try {
                // An unstable client is acquired once and reused. It is dropped after a
                // RemoteException, so the next try acquires a new one.
                if (romfsClient == null) {
                    romfsClient = getContentResolver().acquireUnstableContentProviderClient(uri);
                }
                ContentProviderClient client = romfsClient;
                if (client == null) {
                    throw new IOException("no file provider for " + uri.getAuthority());
                }
                ParcelFileDescriptor pfd = client.openFile(uri, "r");
                if (pfd == null) {
                    throw new IOException("the file provider gave no file");
                }
                // The detached descriptor belongs to the native caller.
                return pfd.detachFd();
            } catch (Exception e) {
                String error = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                Log.w(TAG, "opening " + romfsPaths.get(index) + ", try " + attempt + ": " + error);
                if (e instanceof RemoteException) {
                    closeRomfsClient();
                }
                if (attempt == 3) {
                    romfsOpenError = error;
                    return -1;
                }
                try {
                    Thread.sleep(attempt * 1000L);
                    attempt++;
                } catch (InterruptedException e1) {
                    return -1;
                }
            }
        }
    }

    private void closeRomfsClient() {
        ContentProviderClient client = romfsClient;
        if (client != null) {
            client.close();
        }
        romfsClient = null;
    }

    /**
     * Reports once, then schedules itself again 1000 ms later on the main looper; onPause removes
     * the pending run, which ends the loop.
     */
    private final java.lang.Runnable report = new java.lang.Runnable() {
        @Override
        public void run() {
            reportDeviceStats();
            stats.postDelayed(this, 1000);
        }
    };

    private static native void nativeDeviceStats(
        float celsius, float level, float watt, int thermalStatus, float headroom);

    // Battery temperature, charge and power draw, and the thermal state.
    private void reportDeviceStats() {
        // Throwable is caught, so a platform call missing on an older device only logs a warning.
        try {
            float celsius = -1.0f, level = -1.0f, watt = 0.0f;
            // sticky broadcast: no receiver is registered
            Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                // The temperature comes in tenths of a degree, so 315 gives 31.5. Without the
                // extra, the default -10 gives -1.0, the value meaning no reading.
                celsius = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10.0f;
                int lv = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int sc = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 45 on scale 100 gives 45.0; without both values the level stays
                // -1.
                if (lv >= 0 && sc > 0) {
                    level = 100.0f * lv / sc;
                }
                int mv = bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                // The sign of the current is dropped, so charging and discharging both give a
                // positive draw.
                long ua = bm != null ? Math.abs(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)) : 0;
                if (ua > 0 && ua < 20000) {
                    ua *= 1000; // small values are taken as mA
                }
                // Microamps times millivolts over 1e9 gives watts, so 500000 µA at 4000 mV gives
                // 2.0 W. A reading of 500 is first taken as 500 mA.
                watt = (float) ua * mv / 1e9f;
            }
            int status = -1;
            float headroom = -1.0f;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                status = pm.getCurrentThermalStatus();
                // The headroom is forecast 10 seconds ahead, and NaN is passed on as -1.
                headroom = pm.getThermalHeadroom(10);
            }
            nativeDeviceStats(celsius, level, watt, status, Float.isNaN(headroom) ? -1.0f : headroom);
        } catch (Throwable t) {
            Log.w(TAG, "device stats: " + t);
        }
    }

    /**
     * Looked up on the first call and cached. It is set back to null when the device has no
     * vibrator, so the lookup repeats on later calls.
     */
    private static Vibrator vibrator;

    // Vibrates with the given strength (up to 255) for ms milliseconds; stops
    // when either is 0.
    public static void rumble(int strength, int ms) {
        try {
            if (vibrator == null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager vm = (VibratorManager) self.getSystemService(VIBRATOR_MANAGER_SERVICE);
                    vibrator = vm != null ? vm.getDefaultVibrator() : null;
                } else {
                    vibrator = (Vibrator) self.getSystemService(VIBRATOR_SERVICE);
                }
                if (vibrator == null || !vibrator.hasVibrator()) {
                    vibrator = null;
                    return;
                }
            }
            // Checked before the effect is built, because createOneShot needs a positive duration
            // and amplitude.
            if (strength <= 0 || ms <= 0) {
                vibrator.cancel();
                return;
            }
            VibrationEffect e = VibrationEffect.createOneShot(ms,
                    vibrator.hasAmplitudeControl() ? Math.min(255, strength) : VibrationEffect.DEFAULT_AMPLITUDE);
            // Android 13 and later take VibrationAttributes; older releases take AudioAttributes.
            if (Build.VERSION.SDK_INT >= 33) {
                vibrator.vibrate(e, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
            } else {
                vibrator.vibrate(e, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build());
            }
        } catch (Exception e) {
            Log.w(TAG, "rumble: " + e);
        }
    }

    /**
     * Starts the launch activity in a fresh task and then ends the process, so the next onCreate
     * runs all setup again with the current driver files. The process exits even when there is no
     * launch intent.
     */
    public static void restartApp() {
        self.runOnUiThread(() -> {
            Intent launch = self.getPackageManager().getLaunchIntentForPackage(self.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                self.startActivity(launch);
            }
            System.exit(0);
        });
    }

    // Copies a document to a file path.
    public static boolean copyDocument(String uri, String path) {
        // The output file is opened before the null check, so a null input stream leaves an empty
        // file at path.
        try (InputStream in = self.getContentResolver().openInputStream(Uri.parse(uri));
            OutputStream out = new FileOutputStream(path)) {
            if (in == null) {
                return false;
            }
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copy " + uri + " to " + path, e);
            return false;
        }
    }

    /**
     * Display name of the document, or "" when the provider gives none or the query fails.
     */
    public static String documentName(String uri) {
        try (Cursor c = self.getContentResolver().query(Uri.parse(uri), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            // no name then
        }
        return "";
    }

    // Downloads to path + ".part", at most maxBytes, then renames it to path.
    public static boolean download(String url, String path, int maxBytes) {
        // The .part file is removed on any failure, so a partial download never appears at path.
        File part = new File(path + ".part");
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "TOTKDroid/" + appVersion());
            // Any final HTTP status other than 200 returns false without reading the body.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                ((HttpURLConnection) connection).disconnect();
                return false;
            }
            try (InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                long got = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    got += n;
                    // The size is checked before each write, so at most maxBytes bytes reach the
                    // file and a download one byte longer aborts.
                    if (got > maxBytes) {
                        throw new IOException("over " + maxBytes + " bytes");
                    }
                    out.write(buf, 0, n);
                }
            }
            if (!part.renameTo(new File(path))) {
                throw new IOException("rename");
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "banner: " + url + ": " + e);
            part.delete();
            return false;
        }
    }

    /**
     * Deletes depth-first. A plain or missing file gives no listing and is simply deleted, and
     * failures are silent.
     */
    private static void deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteTree(f);
            }
        }
        file.delete();
    }

    /**
     * Neither copy helper closes the input; the callers do. Both return dest.
     */
    private static File copy(InputStream in, File dest) throws IOException {
        return copyNoClose(in, dest);
    }

    // Copies the stream to the file and leaves the stream open.
    private static File copyNoClose(InputStream in, File dest) throws IOException {
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return dest;
        }
    }

    /**
     * Skips the copy when the source is missing, or when the target has the same length and is no
     * older; otherwise the target is overwritten.
     */
    private static void copyIfChanged(File from, File to) throws IOException {
        if (!from.exists()
                || to.exists() && to.length() == from.length() && to.lastModified() >= from.lastModified()) {
            return;
        }
        try (InputStream in = new FileInputStream(from)) {
            copy(in, to);
        }
        Log.i(TAG, "copied " + from + " -> " + to);
    }

    // Copies the files directly in an asset folder; subfolders are skipped.
    private void copyAssets(String dir, File dest) throws IOException {
        // assets.open throws FileNotFoundException on a folder, which is how subfolders get
        // skipped.
        AssetManager assets = getAssets();
        String[] names = assets.list(dir);
        if (names != null) {
            dest.mkdirs();
            for (String name : names) {
                try (InputStream in = assets.open(dir + "/" + name)) {
                    copy(in, new File(dest, name));
                } catch (FileNotFoundException e) {
                    // a folder
                }
            }
        }
    }

    /**
     * An asset path with listed children is a folder and is recursed into. A path with none is
     * opened as a file, and if that fails it is made as an empty folder.
     */
    private void copyAssetTree(String path, File dest) throws IOException {
        AssetManager assets = getAssets();
        String[] names = assets.list(path);
        if (names != null && names.length != 0) {
            dest.mkdirs();
            for (String name : names) {
                copyAssetTree(path + "/" + name, new File(dest, name));
            }
        } else {
            InputStream opened;
            try {
                opened = assets.open(path);
            } catch (IOException e) {
                // an empty folder
                dest.mkdirs();
                return;
            }
            try (InputStream in = opened) {
                dest.getParentFile().mkdirs();
                copy(in, dest);
            }
        }
    }

    // Unpacks the bundled game code builder when its stamp changed.
    private void unpackGen(File dir) throws IOException {
        // With no gen assets, any earlier unpack is removed. The stamp is the hash from gen.id or,
        // without that file, the install time. Whenever the stamp differs from .stamp, the folder
        // is wiped and unpacked again. The stamp is written last, so an unpack cut short is redone
        // on the next start.
        String[] names = getAssets().list("gen");
        if (names == null || names.length == 0) {
            if (dir.exists()) {
                deleteTree(dir);
            }
            return;
        }
        String stamp;
        try (InputStream in = getAssets().open("gen.id")) {
            stamp = "sha256:" + new String(readAll(in), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            try {
                stamp = "install:" + getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (Exception e1) {
                throw new IOException("Could not identify the bundled game builder", e1);
            }
        }
        File stampFile = new File(dir, ".stamp");
        if (!stampFile.exists() || !stamp.equals(readSmall(stampFile))) {
            deleteTree(dir);
            copyAssetTree("gen", dir);
            try (OutputStream out = new FileOutputStream(stampFile)) {
                out.write(stamp.getBytes());
            }
            Log.i(TAG, "unpacked the game code builder to " + dir);
        }
    }

    /**
     * Reads to the end of the stream; on a ZipInputStream that is the end of the current entry.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Decodes with the platform's default charset.
     */
    private static String readSmall(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in));
        }
    }

    /**
     * Native callbacks; each import or picker flow ends in one of them.
     */
    private static native void nativeDriverPicked(String name);

    private static native void nativeModImportDone(String result);

    private static native void nativeSaveDone(int what, String name);

    private static native void nativeLsfgImported(int what, String detail);

    private static native void nativeLogFolderPicked(String name);

    /**
     * Path of the current save folder. installSave, exportSaveZip, importTmp and saveZipName all
     * derive their paths from it.
     */
    private static native String nativeSaveDir();

    // A document in a picked tree.
    private static final class Doc {

        /**
         * id is the provider's document id and is combined with the tree URI to build document
         * URIs.
         */
        String id, name;

        /**
         * True when the provider's MIME type is the directory type.
         */
        boolean dir;

        /**
         * -1 when the provider reports no size.
         */
        long size;
    }
}
