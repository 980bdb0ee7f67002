/*
 * Prepares the native game before it starts, then serves the native code's requests while it runs.
 * onCreate copies bundled assets, unpacks the builder, resolves an optional custom Vulkan driver
 * and exports LARECOMP_* environment variables, all before super.onCreate runs. Static entry
 * points called from native code reach the single live instance through self and open system
 * pickers on the UI thread. onActivityResult routes each request code to a worker thread that
 * imports game files, a mod, a save, a driver or a dll, and the worker reports the outcome through
 * a native callback with a result code. While the activity is resumed, a main-thread Handler sends
 * device statistics once a second.
 */
package com.priritia;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods called from native code work through the static self rather than an instance, so
 * they rely on onCreate having stored it; installDriver, which takes its Context as an argument,
 * is the exception.
 */
public class PririTiaActivity extends SDLActivity {
    private static final String TAG = "PririTia";

    /**
     * Assigned in onCreate after the environment setup and never cleared here; restartApp,
     * pickDriver and the other entry points dereference it without a null check, while
     * driverErrorDialog and appVersion cope with null.
     */
    private static PririTiaActivity self;

    @Override
    public String[] getLibraries() {
        // Names of the native libraries the SDL base class loads, without the "lib" prefix or
        // ".so" suffix; the base class loads them in the order of this array.
        return new String[] {
                "shaderc_shared",
                "totk_main"
        };
    }

    /**
     * Every request code is a distinct number, because onActivityResult tells the pickers apart by
     * code alone; 19531 is also used directly for the notification permission request, so a new
     * code must avoid that value as well.
     */
    private static final int REQ_GAME = 19521;
    // Folder in which each Import mod creates one folder.
    private static String modsDir;

    // Results of a save import or export, as reported to native code.
    private static final int SAVE_IMPORTED = 0;
    private static final int SAVE_EXPORTED = 1;
    private static final int SAVE_CANCELLED = 2;
    private static final int SAVE_NONE = 3;
    private static final int SAVE_FAILED = 4;

    // Keys a launch from Recents still applies from the "env" extra.
    static final List<String> KEEP_FROM_RECENTS = Arrays.asList("LARECOMP_DATA_ROOT", "LARECOMP_GAME_LIB",
            "LARECOMP_SAVE_SEED", "LARECOMP_NO_LAUNCHER");

    /**
     * Each branch first turns a non-OK result or a null Uri into that feature's "cancelled"
     * report, then does the reading and copying on a named worker thread so the UI thread never
     * blocks on a document provider; as a result, success and failure callbacks arrive on a worker
     * thread, while cancel reports arrive on the UI thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_GAME) {
            // A pick counts only with RESULT_OK, non-null data and a non-null Uri; any other
            // combination is reported as result 1.
            Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (tree == null) {
                nativeImportDone(1); // cancelled the picker
                return;
            }

            // importGame ends with its own nativeImportDone call, so nothing more is reported from
            // here.
            new Thread(() -> importGame(tree), "import").start();

        } else if (requestCode == REQ_MOD) {
            Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (tree == null) {
                // Mod results are strings of the form "<code>|<text>": "2|" when cancelled,
                // "1|<name>" when imported, "0|<message>" when it failed.
                nativeModImportDone("2|"); // cancelled the picker
                return;
            }

            new Thread(() -> importMod(tree), "mod-import").start();

        } else if (requestCode == REQ_DRIVER) {
            Uri file = resultCode == RESULT_OK && data != null ? data.getData() : null;
            // Unlike the other pickers, a cancelled driver pick sends nothing to native code.
            if (file == null) return; // cancelled the picker

            new Thread(() -> importDriver(file), "driver").start();

        } else if (requestCode == REQ_DRIVER_RECOVER) {
            Uri file = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (file == null) {
                showDriverError(null); // cancelled: the error dialog comes back
                return;
            }

            // A driver that installs restarts the app; otherwise the error dialog is offered again.
            new Thread(() -> {
                // installDriver returns "" for anything it refused, so a non-empty name means a
                // new file now sits in the external "drivers" folder; the restart lets
                // customDriver pick it up in the next onCreate.
                if (!installDriver(this, file).isEmpty()) restartApp();
                else runOnUiThread(() -> showDriverError(getString(R.string.driver_not_a_package)));
            }, "driver").start();

        } else if (requestCode == REQ_SAVE_IN || requestCode == REQ_SAVE_OUT || requestCode == REQ_SAVE_IN_TREE) {
            // The three save requests share this check and one thread; which work runs is chosen
            // by requestCode inside the thread.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (uri == null) {
                nativeSaveDone(SAVE_CANCELLED, "");
                return;
            }

            // Each of the three save functions ends with nativeSaveDone, with SAVE_IMPORTED,
            // SAVE_EXPORTED, SAVE_NONE or SAVE_FAILED.
            new Thread(() -> {
                if (requestCode == REQ_SAVE_IN) importSaveZip(uri);
                else if (requestCode == REQ_SAVE_IN_TREE) importSave(uri);
                else exportSaveZip(uri);
            }, "saves").start();

        } else if (requestCode == REQ_LSFG) {
            // Dll results: 1 cancelled with no detail, 0 imported with the new path, 2 failed with
            // a message.
            Uri dll = data != null && resultCode == RESULT_OK ? data.getData() : null;
            if (dll == null) { // cancelled the picker; nothing changes
                nativeLsfgImported(1, "");
                return;
            }
            new Thread(() -> importLsfgDll(dll), "lsfg-dll").start();
        } else if (requestCode == REQ_LOG) {
            Uri tree = data != null && resultCode == RESULT_OK ? data.getData() : null;
            if (tree != null) {
                try {
                    // Persisting the grant keeps access to the folder across restarts; logTree
                    // later accepts the saved Uri only if a persisted write grant for exactly this
                    // Uri exists.
                    getContentResolver().takePersistableUriPermission(
                            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The same "totkrecomp" preferences key is read back by logTree; a failure in
                    // the permission call above skips saving it.
                    getSharedPreferences("totkrecomp", MODE_PRIVATE).edit()
                            .putString("logTree", tree.toString()).apply();
                } catch (Exception e) {
                    Log.e(TAG, "log folder permission", e);
                }
            }
            // Reported on cancel too, with the folder saved before (or none).
            nativeLogFolderPicked(logFolderName());
        } else {
            // Request codes not handled here go to the SDL base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup sits in one try: an IOException or ErrnoException at any step logs and skips
        // the remaining steps, but self is still stored and SDL still starts below.
        try {
            File res = new File(getFilesDir(), "res");
            // Overwrites the top-level files of the "res" assets in files/res on every start;
            // asset subfolders are not copied.
            copyAssets("res", res);

            // Game code left by an earlier import next to the extracted files is brought along.
            File extracted = new File(getExternalFilesDir(null), "extracted");
            // Game code from an earlier import is copied into res only when it differs in length
            // or is newer than the copy already there.
            copyIfChanged(new File(extracted, "totkgame.so"), new File(res, "totkgame.so"));
            copyIfChanged(new File(extracted, "totkgame.so.id"), new File(res, "totkgame.so.id"));

            // Exported so native code can find the app's unpacked native libraries.
            Os.setenv("LARECOMP_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);

            // Version, phone, and how the previous run ended.
            Os.setenv("LARECOMP_APP", appLine(), true);
            // An empty value means Android reported no earlier exit or the query failed.
            Os.setenv("LARECOMP_LAST_EXIT", lastExit(), true);

            File gen = new File(getFilesDir(), "gen");
            // unpackGen removes the folder when the apk has no builder, yet LARECOMP_GEN_DIR is
            // still exported with the path.
            unpackGen(gen);
            Os.setenv("LARECOMP_GEN_DIR", gen.getAbsolutePath(), true);

            // Launched with SYSTEM_DRIVER: go back to the system driver.
            if (getIntent() != null && SYSTEM_DRIVER.equals(getIntent().getAction())) {
                // Dropping the driver files before customDriver runs makes the lookup below find
                // no package and return null.
                dropCustomDriver();
            }

            // A custom Vulkan driver is opt-in; an empty value keeps the system driver.
            File driver = customDriver();
            // The variable is always set, so a value left over in the process environment can't
            // survive into native code.
            Os.setenv("LARECOMP_VK_DRIVER", driver != null ? driver.getAbsolutePath() : "", true);

            // The "env" extra holds KEY=value chunks separated by commas or whitespace; for
            // example "A=1,2 B=x" splits into "A=1", "2" and "B=x", which sets A to "1,2" and B to
            // "x".
            String env = getIntent() != null ? getIntent().getStringExtra("env") : null;

            // Launched from Recents: only the keys in KEEP_FROM_RECENTS are applied again.
            boolean fromRecents = getIntent() != null
                    && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            if (env != null) {
                String currentKey = null, currentValue = "";

                // Trimming first avoids an empty first chunk from leading whitespace; an empty
                // chunk or a leading comma has no '=' and no current key, so it is dropped.
                for (String chunk : env.trim().split("[,\\s]+")) {
                    int separator = chunk.indexOf('=');

                    // A chunk without '=' continues the previous value after a comma.
                    if (separator > 0) {
                        // A pair is only written once the next key starts, because later chunks
                        // without '=' may still extend its value; the separator > 0 test also
                        // treats a chunk beginning with '=' as a continuation, not a key.
                        if (currentKey != null && (!fromRecents || KEEP_FROM_RECENTS.contains(currentKey)))
                            Os.setenv(currentKey, currentValue, true);

                        // The key ends at the first '=', so a value may itself contain '=', for
                        // example "K=a=b" sets K to "a=b".
                        currentKey = chunk.substring(0, separator);
                        currentValue = chunk.substring(separator + 1);
                    }

                    else if (currentKey != null) currentValue += "," + chunk;
                }

                // The last pair has no following key to flush it, so it is written here after the
                // loop.
                if (currentKey != null && (!fromRecents || KEEP_FROM_RECENTS.contains(currentKey)))
                    Os.setenv(currentKey, currentValue, true);

                // A copy of the game library in the external files folder.
                if (env.contains("LARECOMP_EXPORT_GAMELIB")) {
                    // The key test is on the raw extra, so the text LARECOMP_EXPORT_GAMELIB
                    // anywhere in it, even inside a value, triggers the export copy.
                    File fromHere = new File(res, "totkgame.so");
                    if (fromHere.exists()) {
                        try (InputStream in = new FileInputStream(fromHere)) {
                            copy(in, new File(getExternalFilesDir(null), "totkgame-export.so"));
                        }
                    }
                }
            }
        }

        catch (IOException | ErrnoException e) {
            // Only the exception's text is logged, not its stack trace.
            Log.e(TAG, "setup: " + e);
        }

        // Stored before super.onCreate so native code started by the base class can already call
        // the static entry points.
        self = this;
        // The window may appear over the lock screen and turns the screen on when shown.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate, once the SDL base class has set up its window.
        SDLActivity.setWindowStyle(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // LARECOMP_VK_DRIVER is only set in onCreate, so after dropping the files the process
        // restarts for native code to start without the custom driver.
        if (intent != null && SYSTEM_DRIVER.equals(intent.getAction())) {
            Log.i(TAG, "shortcut: back to the system driver");
            dropCustomDriver();
            restartApp();
        }
    }

    @Override
    public void onPause() {
        // Removing the callbacks here and posting in onResume keeps exactly one report loop;
        // without the removal each resume would start another loop alongside the old one.
        stats.removeCallbacks(report);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run directly, so the first report comes from the Handler after
        // onResume returns.
        stats.post(report);
    }

    // One report a second, for as long as the activity is resumed.
    private final Handler stats = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and posts itself again 1000 ms after each run; reportDeviceStats
     * catches its own errors, so the loop keeps going after a failure.
     */
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            reportDeviceStats();
            stats.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the battery temperature, level and power draw and the thermal state, and hands them
     * to native code.
     */
    private void reportDeviceStats() {
        try {
            // -1 marks an unknown temperature, battery level, thermal state or headroom; power
            // draw falls back to 0.
            float tempC = -1f;
            float batteryPct = -1f;
            float savingWatts = 0f;
            // With a null receiver, registerReceiver registers nothing and just returns the sticky
            // battery broadcast, or null.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                // The extra is in tenths of a degree; the default of -10 yields -1, the same value
                // as "unknown" above.
                tempC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10f;
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example level 45 of scale 50 gives 90; a missing level or scale leaves -1.
                if (level >= 0 && scale > 0) batteryPct = 100f * level / scale;

                // Current times voltage; values of the current below 20000 are scaled by 1000.
                int volts = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                BatteryManager manager = getSystemService(BatteryManager.class);
                // Taken as an absolute value so charging and discharging currents give the same
                // positive power.
                long microAmps = manager != null
                        ? Math.abs(manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW))
                        : 0;
                // A reading under 20000 is taken to be in milliamps and scaled to microamps; for
                // example 1500 becomes 1,500,000.
                if (microAmps > 0 && microAmps < 20000) microAmps *= 1000;
                // EXTRA_VOLTAGE is in millivolts, so microamps times millivolts is in units of
                // 1e-9 W; 1,500,000 µA at 4000 mV gives 6 W.
                savingWatts = microAmps > 0 ? (float) microAmps * volts / 1_000_000_000f : 0f;
            }

            int thermal = -1;
            float headroom = -1f;
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null) {
                thermal = power.getCurrentThermalStatus();
                // Asks for the forecast ten seconds ahead.
                float forecast = power.getThermalHeadroom(10); // NaN: no forecast
                headroom = Float.isNaN(forecast) ? -1f : forecast;
            }

            nativeDeviceStats(tempC, batteryPct, savingWatts, thermal, headroom);
        }

        catch (Throwable e) {
            // Catches Throwable so a failing system call only logs; the runnable still reschedules
            // itself afterwards.
            Log.w(TAG, "device stats: " + e);
        }
    }

    // Version and phone for the log.
    private String appLine() {
        // "?" stays when the package info can't be read; the result looks like "<versionName>
        // (versionCode <n>), <maker> <model>, Android <release> (API <n>)".
        String version = "?";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName + " (versionCode " + info.getLongVersionCode() + ")";
        } catch (Exception ignored) {
        }

        return version + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String appVersion() {
        try {
            // Returns "" on any failure, including self still being null, since the resulting
            // NullPointerException is caught too.
            return self.getPackageManager().getPackageInfo(self.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // How the previous run ended, as far as Android remembers.
    private String lastExit() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // A pid of 0 means any process of the package, and a limit of 1 keeps only the most
            // recent exit.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
            if (exits.isEmpty()) return "";
            ApplicationExitInfo exit = exits.get(0);
            int reason = exit.getReason();
            // A reason outside the table, such as one from a newer Android, shows as "?".
            String name = reason >= 0 && reason < EXIT_REASONS.length ? EXIT_REASONS[reason] : "?";
            // %tF and %<tT format the same timestamp as date and time; PSS and RSS come in
            // kilobytes and are shown in megabytes; Locale.ROOT keeps the digits and separators
            // independent of the phone's language.
            return String.format(Locale.ROOT, "%s (reason %d, status %d) at %tF %<tT, pss %d MB, rss %d MB: %s",
                    name, reason, exit.getStatus(), exit.getTimestamp(),
                    exit.getPss() / 1024, exit.getRss() / 1024, exit.getDescription());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Indexed by ApplicationExitInfo's reason numbers, 0 for unknown through 16 for a package
     * update; a new entry must keep that numbering.
     */
    private static final String[] EXIT_REASONS = {
            "unknown", "exit self", "signaled", "low memory", "crash", "native crash",
            "not responding", "initialization failure", "permission change",
            "excessive resource usage", "user requested", "user stopped", "dependency died",
            "other", "freezer", "package state change", "package updated"};

    public static void buildServiceProgress(int percent) {
        BuildService.progress(self, percent);
    }

    public static void buildServiceStart() {
        // On API 33 and later, a missing notification permission is requested on the UI thread,
        // but the service is started right away without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33
                && self.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // 19531: the notification permission request
            self.runOnUiThread(() -> self.requestPermissions(
                    new String[]{"android.permission.POST_NOTIFICATIONS"}, 19531));
        }
        BuildService.start(self);
    }

    public static void buildServiceStop() {
        BuildService.stop(self);
    }

    private static final int REQ_DRIVER = 19522;
    // Picker opened from the driver error dialog.
    private static final int REQ_DRIVER_RECOVER = 19528;

    // Starts the app again from its launcher intent and ends this process.
    public static void restartApp() {
        // The launch intent starts a fresh task and System.exit(0) ends this process, so the next
        // onCreate runs with new setup; without a launch intent the process still exits.
        self.runOnUiThread(() -> {
            Intent intent = self.getPackageManager().getLaunchIntentForPackage(self.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                self.startActivity(intent);
            }
            System.exit(0);
        });
    }

    private static final int REQ_LSFG = 19534;
    private static final int REQ_LOG = 19527;
    /**
     * The current log and the one kept from the session before; openLog rotates between these two
     * names.
     */
    private static final String LOG_NAME = "totkrecomp-log.txt", LOG_PREVIOUS = "totkrecomp-log-previous.txt";

    /**
     * The folder chosen for the log, as a path inside its tree, "/" for the tree's root, or ""
     * when there is none.
     */
    public static String logFolderName() {
        // For a tree id like "primary:Foo/Bar" this returns "Foo/Bar", and "primary:" gives "/".
        Uri tree = logTree();
        if (tree == null) return "";
        String id = DocumentsContract.getTreeDocumentId(tree); // "primary:Foo/Bar"
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        return id.isEmpty() ? "/" : id;
    }

    /** The picked log folder, if it is still writable and reachable, or null. */
    private static Uri logTree() {
        String saved = self.getSharedPreferences("totkrecomp", MODE_PRIVATE).getString("logTree", null);
        if (saved == null) return null;
        Uri tree = Uri.parse(saved);
        boolean granted = false;
        // Only a persisted grant for exactly this Uri that includes write access counts; a
        // read-only or dropped grant makes the saved folder ignored.
        for (UriPermission p : self.getContentResolver().getPersistedUriPermissions())
            granted |= p.getUri().equals(tree) && p.isWritePermission();
        if (!granted) return null;
        // Querying the tree's top document confirms the folder still exists; an empty cursor or
        // any exception yields null.
        Uri top = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor c = self.getContentResolver().query(top, new String[]{ "document_id" }, null, null, null)) {
            return c != null && c.moveToFirst() ? tree : null; // a folder can be renamed or deleted
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A writable descriptor (detached) of the log file in the folder chosen with REQ_LOG, or -1.
     * At the first open of a session the log before becomes the previous one, and the previous
     * one is dropped.
     */
    public static int openLog(boolean firstOfSession) {
        Uri tree = logTree();
        if (tree == null) return -1;

        try {
            ContentResolver resolver = self.getContentResolver();
            String folder = DocumentsContract.getTreeDocumentId(tree);
            // children keeps only the first entry of a repeated name, so named finds one log file
            // even if a provider lists it twice.
            List<Doc> parts = self.children(tree, folder);
            Doc current = named(parts, LOG_NAME);
            Doc earlier = named(parts, LOG_PREVIOUS);

            // Rotation happens only when a current log exists: the old previous log is deleted,
            // the current one renamed to the previous name, and a new file created below; with no
            // current log the previous one stays.
            if (firstOfSession && current != null) {
                if (earlier != null)
                    DocumentsContract.deleteDocument(resolver,
                            DocumentsContract.buildDocumentUriUsingTree(tree, earlier.id));

                DocumentsContract.renameDocument(resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, current.id), LOG_PREVIOUS);
                current = null;
            }

            // Reuses the existing log document when there is one and creates a plain text file in
            // the folder otherwise.
            Uri transport = current != null
                    ? DocumentsContract.buildDocumentUriUsingTree(tree, current.id)
                    : DocumentsContract.createDocument(resolver,
                            DocumentsContract.buildDocumentUriUsingTree(tree, folder), "text/plain", LOG_NAME);

            if (transport == null) return -1;

            // A new session truncates; otherwise the log is appended to.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(transport, firstOfSession ? "wt" : "wa");
            // detachFd gives the descriptor's ownership to the caller, which must close it; the
            // ParcelFileDescriptor will no longer close it.
            return pfd != null ? pfd.detachFd() : -1;
        }

        catch (Exception e) {
            Log.w(TAG, "log file in the picked folder", e);
            return -1;
        }
    }

    public static void pickLogFolder() {
        self.runOnUiThread(() -> {
            try {
                self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_LOG);
            } catch (Exception e) {
                Log.e(TAG, "log folder picker", e);
                // If the picker can't be opened, native code is told right away with an empty
                // folder name.
                nativeLogFolderPicked("");
            }
        });
    }

    public static void pickLsfgDll() {
        self.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                self.startActivityForResult(intent, REQ_LSFG);
            } catch (Exception e) {
                Log.e(TAG, "Lossless.dll picker", e);
                nativeLsfgImported(2, e.toString());
            }
        });
    }

    /**
     * Copies the chosen Lossless.dll into the external files folder, then tells native code.
     * The copy goes through a temp file and a rename, so a failed import does not leave a
     * half-written dll in place of the one before.
     */
    private void importLsfgDll(Uri uri) {
        File dir = getExternalFilesDir(null);
        // The temp name sits next to the target in the same folder, so renameTo is a move within
        // one directory.
        File tmp = new File(dir, "Lossless.dll.tmp");
        File dll = new File(dir, "Lossless.dll");
        try {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // openInputStream may return null for some providers; that case fails the import
                // like any other error.
                if (in == null) throw new IOException("can't open the file");
                copy(in, tmp);
            }

            // A Windows DLL starts with "MZ".
            byte[] magic = new byte[2];
            try (InputStream in = new FileInputStream(tmp)) {
                // Reads at most two bytes from the copy; a shorter file or any other start fails
                // the import.
                if (in.read(magic) != 2 || magic[0] != 'M' || magic[1] != 'Z')
                    throw new IOException("not a Windows DLL - pick Lossless.dll");
            }

            // The old copy is deleted before the rename; if the rename then fails, neither file
            // remains.
            if (dll.exists() && !dll.delete())
                throw new IOException("can't replace the copy before");
            if (!tmp.renameTo(dll)) throw new IOException("can't put the copy in place");

            Log.i(TAG, "Lossless.dll imported into " + dll + " (" + dll.length() + " bytes)");
            nativeLsfgImported(0, dll.getAbsolutePath());
        }

        catch (Exception e) {
            // Any failure removes the temp file; a copy from before is lost only if the failure
            // came after its deletion.
            tmp.delete();
            Log.w(TAG, "Lossless.dll import", e);
            nativeLsfgImported(2, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static final int REQ_MOD = 19526;
    // Import mod writes a link to the picked folder instead of copying it.
    private static volatile boolean modInPlace;

    /**
     * Picks the folder of one mod: it has to hold a `romfs` folder. Each mod gets its own
     * folder under {@code dir} (or the app's "mods" folder when null).
     */
    public static void importMod(String dir) {
        // Resets the in-place flag and stores the target folder for the worker that runs once the
        // user picks.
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

    /**
     * Like #importMod, but the mod is used where it lives: this needs all files access, and
     * the picked folder must convert back to a path.
     */
    public static void importModInPlace(String dir) {
        // Without all files access the settings page opens and the attempt ends with a failure
        // message asking the user to retry.
        if (!Environment.isExternalStorageManager()) {
            self.runOnUiThread(PririTiaActivity::requestAllFilesAccess);
            nativeModImportDone( "0|Allow TOTKDroid to access all files (the page Android just opened), then import the mod again.");
            return;
        }
        importMod(dir);
        // Set after importMod, which itself resets the flag to false; the worker only reads it
        // after the user has picked a folder.
        modInPlace = true;
    }

    private static void requestAllFilesAccess() {
        self.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + self.getPackageName())));
    }

    private void importMod(Uri tree) {
        File tmp = null; // only when this run created it
        try {
            // The tree root is not among any listing, so its Doc is built by hand and its display
            // name fetched separately.
            Doc root = new Doc();
            root.id = DocumentsContract.getTreeDocumentId(tree);
            root.dir = true;
            // The tree root's own name, for when the picked folder is the mod itself.
            try (Cursor c = getContentResolver().query(
                    DocumentsContract.buildDocumentUriUsingTree(tree, root.id),
                    new String[]{ "_display_name" }, null, null, null)) {
                if (c != null && c.moveToFirst()) root.name = c.getString(0);
            }

            // Searches depth-first, so the first folder in listing order that holds romfs is
            // taken.
            Doc mod = modFolder(tree, root, 0);
            if (mod == null) {
                nativeModImportDone("0|No romfs folder in the selected folder.");
                return;
            }

            // The mod's name is its folder's, with unusual characters replaced.
            String name = mod.name == null ? "mod" : mod.name.replaceAll("[^A-Za-z0-9 ._()\\-]", "_").trim();
            // An empty or dot-leading name falls back to "mod", and a later mod with the same
            // final name replaces the earlier one's folder.
            if (name.isEmpty() || name.startsWith(".")) name = "mod";
            // Longer names are cut to their first 80 characters.
            if (name.length() > 80) name = name.substring(0, 80);

            File mods = new File(modsDir != null ? modsDir
                    : new File(getExternalFilesDir(null), "mods").getPath());
            if (!mods.isDirectory() && !mods.mkdirs())
                throw new IOException("Could not create the mods folder.");

            if (modInPlace) {
                // A link instead of a copy; a copy made before gives way.
                String path = documentPath(mod.id);
                if (path == null || !new File(path, "romfs").isDirectory())
                    throw new IOException("This folder can't be used in place; choose Game files: Copy them, or a folder on the phone's storage.");

                // The link file holds the path and a newline; any copy of the same name is deleted
                // first so only the link remains.
                deleteTree(new File(mods, name));
                try (OutputStream out = new FileOutputStream(new File(mods, name + ".link"))) {
                    out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
                }
                nativeModImportDone("1|" + name);
                return;
            }

            new File(mods, name + ".link").delete(); // a copy replaces a link

            // Copied into a temporary sibling, then moved over in one step.
            tmp = new File(mods, ".import-" + name);
            deleteTree(tmp);
            // modFolder only returns a folder whose romfs is a directory, so the lookup here finds
            // it.
            copyDocs(tree, named(children(tree, mod.id), "romfs"), new File(tmp, "romfs"));
            for (Doc c : children(tree, mod.id)) { // readmes and the like
                // Only top-level .txt files of the mod folder are copied besides romfs; names with
                // "/" are skipped so they can't reach other folders.
                if (c.dir || c.name == null || c.name.contains("/") || !c.name.toLowerCase().endsWith(".txt")) continue;
                copyDoc(tree, c, new File(tmp, c.name));
            }
            File target = new File(mods, name);
            // The old mod folder of the same name is removed first so the rename can take its
            // place.
            deleteTree(target);
            if (!tmp.renameTo(target))
                throw new IOException("Could not move the mod into place.");
            tmp = null; // moved: nothing left to undo

            nativeModImportDone("1|" + name);

        } catch (Exception e) {
            Log.e(TAG, "mod import", e);
            nativeModImportDone("0|" + e.getMessage());
        } finally {
            if (tmp != null) deleteTree(tmp); // only this run's copy-in-progress
        }
    }

    /** The folder that holds a `romfs` folder, at most three levels under the picked one. */
    private Doc modFolder(Uri tree, Doc folder, int depth) {
        // Depth 0 is the picked folder and recursion stops after depth 3, so romfs is found at
        // most three levels below the pick.
        List<Doc> items = children(tree, folder.id);
        Doc romfs = named(items, "romfs");
        if (romfs != null && romfs.dir) return folder;
        if (depth >= 3) return null;
        for (Doc child : items) {
            if (!child.dir) continue;
            Doc found = modFolder(tree, child, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    private static final int REQ_SAVE_IN = 19529;
    private static final int REQ_SAVE_OUT = 19530;
    private static final int REQ_SAVE_IN_TREE = 19532;

    /**
     * The name for an exported save zip: the game version from the save's own path
     * (/v<major><minor><micro>/save/) and the date.
     */
    private static String saveZipName() {
        // A save path containing "/v143/save/" gives version "1.4.3"; without a match the default
        // "1.4.3" is used, and the date part follows the pattern shown.
        String dir = nativeSaveDir();
        Matcher m = Pattern.compile("/v(\\d)(\\d)(\\d)/save/").matcher(dir);
        String version = m.find() ? m.group(1) + "." + m.group(2) + "." + m.group(3) : "1.4.3";
        return "TOTK " + version + " save " + new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT).format(new Date()) + ".zip";
    }

    private void launchPicker(Supplier<Intent> intent, int requestCode) {
        try {
            // The intent is only built here, on the UI thread, so saveZipName's native call also
            // runs on that thread.
            startActivityForResult(intent.get(), requestCode);
        } catch (Exception e) {
            Log.e(TAG, "save picker", e);
            // A picker that can't open is reported as a failed save operation with the exception
            // text.
            nativeSaveDone(SAVE_FAILED, e.toString());
        }
    }

    public static void pickSaveExport() { pick(REQ_SAVE_OUT, PririTiaActivity::saveExportIntent); }

    public static void pickSaveImportFolder() { pick(REQ_SAVE_IN_TREE, PririTiaActivity::saveImportFolderIntent); }

    public static void pickSaveImport() { pick(REQ_SAVE_IN, PririTiaActivity::saveImportIntent); }

    /**
     * Hands the intent factory to the UI thread, since startActivityForResult must be called
     * there.
     */
    private static void pick(int requestCode, Supplier<Intent> intent) {
        self.runOnUiThread(() -> self.launchPicker(intent, requestCode));
    }

    private static Intent saveExportIntent() {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, saveZipName());
    }

    private static Intent saveImportIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
    }

    private static Intent saveImportFolderIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    static final String SYSTEM_DRIVER = "com.priritia.action.SYSTEM_DRIVER";

    /** Removes the picked driver and its unpacked copy. */
    private void dropCustomDriver() {
        // Removes both the picked file in external storage and the unpacked library in internal
        // storage.
        deleteTree(new File(getExternalFilesDir(null), "drivers"));
        deleteTree(new File(getFilesDir(), "drivers"));
    }

    public static void pickDriver() {
        self.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            try {
                self.startActivityForResult(intent, REQ_DRIVER);
            } catch (Exception e) {
                // A picker that can't open is only logged; native code receives no callback.
                Log.e(TAG, "file picker: " + e);
            }
        });
    }

    public static void useSystemDriver() {
        new Thread(() -> {
            self.dropCustomDriver();
            // Reports "-" in place of a driver file name once both driver folders are gone.
            nativeDriverPicked("-");
        }, "driver").start();
    }

    private void importDriver(Uri uri) {
        nativeDriverPicked(installDriver(this, uri));
    }

    /**
     * Copies the driver the file picker chose into the external "drivers" folder. Returns its
     * name, or "" when it is not a zip or a library.
     */
    public static String installDriver(Context ctx, Uri file) {
        // "driver.zip" stands when the provider gives no display name; getName strips any path
        // from a provided one.
        String name = "driver.zip";
        try (Cursor c = ctx.getContentResolver().query(file,
                new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = new File(c.getString(0)).getName();
        } catch (Exception ignored) {
        }

        // Names not ending in .so, .zip or .adpkg, in any case, are refused before anything is
        // read.
        if (!DRIVER_FILE.matcher(name).find()) return "";

        try {
            File dir = new File(ctx.getExternalFilesDir(null), "drivers");
            // The download goes outside the "drivers" folder, so the installed driver stays until
            // the new file passes the check.
            File tmp = new File(ctx.getExternalFilesDir(null), "driver.part");
            try (InputStream in = ctx.getContentResolver().openInputStream(file)) {
                copy(in, tmp);
            }

            // Only a zip or an ELF library is kept, and only then replaces the installed driver.
            if (driverKind(tmp) == 0) {
                tmp.delete();
                return "";
            }
            // Clearing the folder keeps one driver file at a time; customDriver would otherwise
            // pick by sort order among several.
            deleteTree(dir);
            dir.mkdirs();
            File out = new File(dir, name);
            if (!tmp.renameTo(out)) {
                tmp.delete();
                return "";
            }
            return name;
        } catch (Exception e) {
            Log.e(TAG, "driver: " + e);
            return "";
        }
    }

    /**
     * The lock guards dlgDone and dlgText between the native thread waiting in driverErrorDialog
     * and the dialog buttons on the UI thread.
     */
    private static final Object dlgLock = new Object();
    private static boolean dlgDone;
    private static String dlgText;

    /**
     * Shows the driver error dialog with {@code text} and blocks until it is closed. False when
     * there is no activity to show it.
     */
    public static boolean driverErrorDialog(String text) {
        // Read once into a local so the null check and the later use see the same activity.
        PririTiaActivity activity = self;
        if (activity == null) return false;
        synchronized (dlgLock) {
            dlgDone = false;
            dlgText = text;
        }
        // The caller then blocks until the Close button runs, so driverErrorDialog must not be
        // called on the UI thread, where the dialog itself has to run.
        activity.runOnUiThread(() -> activity.showDriverError(null));
        synchronized (dlgLock) {
            // Looping on the flag covers wakeups without a button press; an interrupt ends the
            // wait early, still returning true.
            while (!dlgDone) {
                try {
                    dlgLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            return true;
        }
    }

    private void showDriverError(String extra) {
        // dlgText comes from the last driverErrorDialog call; extra, when given, is appended as a
        // separate paragraph.
        String message = getString(R.string.driver_error_intro) + "\n" + dlgText
                + (extra != null ? "\n\n" + extra : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.driver_error_title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.driver_install, (dialog, which) -> {
                    // The install button opens a picker under REQ_DRIVER_RECOVER; dlgDone stays
                    // false, so the waiting native thread keeps waiting while the result either
                    // restarts the app or brings this dialog back.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*");
                    try {
                        startActivityForResult(intent, REQ_DRIVER_RECOVER);
                    } catch (Exception e) {
                        Log.e(TAG, "file picker: " + e);
                        showDriverError(getString(R.string.driver_not_a_package));
                    }
                })
                .setNegativeButton(R.string.driver_close, (dialog, which) -> {
                    // Only Close releases the waiting thread, as the dialog is not cancelable.
                    synchronized (dlgLock) {
                        dlgDone = true;
                        dlgLock.notifyAll();
                    }
                });
        // The button to return to the system driver appears only while a picked driver file is
        // present.
        File[] drivers = new File(getExternalFilesDir(null), "drivers")
                .listFiles((dir, name) -> DRIVER_FILE.matcher(name).find());
        if (drivers != null && drivers.length > 0) {
            builder.setNeutralButton(R.string.driver_system, (dialog, which) -> {
                dropCustomDriver();
                restartApp();
            });
        }
        builder.show();
    }

    private static Vibrator vibrator;

    /** Vibrates for {@code millis} at {@code amplitude} (up to 255), or stops when either is 0. */
    public static void rumble(int amplitude, int millis) {
        try {
            // Looked up once and cached; on a phone without a vibrator it stays null and the
            // lookup repeats on each call.
            if (vibrator == null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager manager = (VibratorManager) self.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = manager != null ? manager.getDefaultVibrator() : null;
                } else {
                    vibrator = (Vibrator) self.getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (vibrator == null || !vibrator.hasVibrator()) {
                    vibrator = null;
                    return;
                }
            }
            if (amplitude > 0 && millis > 0) {
                VibrationEffect effect = VibrationEffect.createOneShot(millis,
                        vibrator.hasAmplitudeControl() ? Math.min(255, amplitude) : VibrationEffect.DEFAULT_AMPLITUDE);
                // API 33 and later take VibrationAttributes with media usage; older versions take
                // AudioAttributes with game usage.
                if (Build.VERSION.SDK_INT >= 33) {
                    vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                    return;
                }
                vibrator.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build());
                return;
            }
            // An amplitude or duration of 0 or less stops any vibration in progress.
            vibrator.cancel();
        } catch (Exception e) {
            Log.w(TAG, "rumble: " + e);
        }
    }

    /** Downloads {@code url} to {@code path} through a ".part" file, failing over {@code maxBytes}. */
    public static boolean download(String url, String path, int maxBytes) {
        File part = new File(path + ".part");
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "TOTKDroid/" + appVersion());
            // The status code is checked only for HTTP connections; anything but 200 returns false
            // without reading.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                ((HttpURLConnection) connection).disconnect();
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                long received = 0;
                // The limit is checked before writing each block, so the block that would pass
                // maxBytes is never written; with maxBytes 100000 and 64 KiB reads, the second
                // read fails.
                for (int n; (n = in.read(buf)) > 0; ) {
                    received += n;
                    if (received > maxBytes) throw new IOException("over " + maxBytes + " bytes");
                    out.write(buf, 0, n);
                }
            }
            // The target path only appears once the whole body is written; on any failure the part
            // file is deleted.
            if (!part.renameTo(new File(path))) throw new IOException("rename");
            return true;
        } catch (Exception e) {
            Log.i(TAG, "banner: " + url + ": " + e);
            part.delete();
            return false;
        }
    }

    /**
     * One listed document: its id builds Uris within the tree, dir marks folders by MIME type, and
     * size is -1 when the provider gives none.
     */
    public static final class Doc {
        boolean dir;
        String id, name;
        long size;
    }

    /** How many entries the file provider listed twice; only the first of each is kept. */
    private int listedTwice;

    /** The entries of one folder of a picked tree. */
    private List<Doc> children(Uri tree, String parentId) {
        // A name seen twice in one listing is dropped after the first and counted in listedTwice;
        // entries with a null name are always kept.
        List<Doc> out = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor c = getContentResolver().query(uri, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                // A null size column becomes -1, which listFiles treats as an error.
                d.size = c.isNull(3) ? -1 : c.getLong(3);
                if (d.name != null && !listed.add(d.name)) {
                    listedTwice++;
                    continue;
                }
                out.add(d);
            }
        }
        return out;
    }

    /**
     * The first entry whose name matches exactly, case included, or null.
     */
    private static Doc named(List<Doc> items, String name) {
        for (Doc d : items) {
            if (d.name != null && d.name.equals(name)) return d;
        }
        return null;
    }

    /** The total size of the files under a folder of a picked tree. */
    private long treeBytes(Uri tree, Doc dir) {
        long sum = 0;
        // Unknown sizes (-1) count as 0, so the total can fall short of what is copied.
        for (Doc c : children(tree, dir.id)) sum += c.dir ? treeBytes(tree, c) : Math.max(c.size, 0);
        return sum;
    }

    // Bytes copied so far, the last amount reported and the total expected, for the progress.
    private long copied, reported, total;

    /** Copies a folder of a picked tree into {@code dst}, reporting the progress. */
    private void copyTree(Uri tree, Doc dir, File dst) throws IOException {
        // Adds to the copied, reported and total fields, which each caller resets before the first
        // call.
        dst.mkdirs();
        ContentResolver resolver = getContentResolver();
        for (Doc c : children(tree, dir.id)) {
            if (c.name == null || c.name.contains("/")) continue;
            File out = new File(dst, c.name);
            if (c.dir) {
                copyTree(tree, c, out);
                continue;
            }
            try (InputStream in = resolver.openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, c.id));
                 OutputStream os = new FileOutputStream(out)) {
                // 1 MiB buffer; each block adds to copied.
                byte[] buf = new byte[1 << 20];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    copied += n;
                    // Progress goes out only after more than 16 MiB since the last report; with
                    // full 1 MiB reads that is at 17 MiB, then 34 MiB.
                    if (copied - reported > (16 << 20)) { // not for every block
                        reported = copied;
                        nativeImportProgress(copied, total);
                    }
                }
            }
        }
    }

    private void copyDoc(Uri tree, Doc doc, File dst) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, doc.id))) {
            if (in == null) throw new IOException("Could not open " + doc.name);
            copy(in, dst);
        }
    }

    /** Copies a folder of a picked tree into {@code dst}, skipping names with a "/". */
    private void copyDocs(Uri tree, Doc dir, File dst) throws IOException {
        // Unlike copyTree, this reports no progress and fails when a folder can't be made.
        if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("Could not create " + dst.getName());
        for (Doc c : children(tree, dir.id)) {
            if (c.name == null || c.name.contains("/")) continue;
            if (c.dir) copyDocs(tree, c, new File(dst, c.name));
            else copyDoc(tree, c, new File(dst, c.name));
        }
    }

    /** A detached read descriptor of a document. */
    private int docFd(Uri tree, Doc doc) throws IOException {
        // The detached descriptor belongs to the caller, which must close it.
        ParcelFileDescriptor pfd = getContentResolver()
                .openFileDescriptor(DocumentsContract.buildDocumentUriUsingTree(tree, doc.id), "r");
        if (pfd == null) throw new IOException("Could not open " + doc.name);
        return pfd.detachFd();
    }

    /** The first bytes of a small text document, or "" when it can't be read. */
    private String readText(Uri tree, Doc doc) {
        try (InputStream in = getContentResolver().openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, doc.id))) {
            // Only one read of up to 64 bytes, decoded as UTF-8; a null stream ends in an
            // exception and gives "".
            byte[] buf = new byte[64];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The file system path of a document id ("raw:<path>" or "<volume>:<path>"), or null when
     * it is not a readable folder.
     */
    private static String documentPath(String id) {
        // "raw:/x/y" gives "/x/y"; "primary:Games/X" gives Games/X under the external storage
        // directory; another volume id, like "ABCD-1234:Mods", maps to /storage/ABCD-1234/Mods;
        // ids without ':' give null.
        if (id == null) return null;
        String path;
        if (id.startsWith("raw:")) {
            path = id.substring(4);
        } else {
            int colon = id.indexOf(':');
            if (colon < 0) return null;
            String volume = id.substring(0, colon);
            String rest = id.substring(colon + 1);
            File root = "primary".equalsIgnoreCase(volume)
                    ? Environment.getExternalStorageDirectory() : new File("/storage/" + volume);
            path = rest.isEmpty() ? root.getPath() : new File(root, rest).getPath();
        }
        // The path is returned only when it is a folder visible to this app, so storage it can't
        // read gives null.
        return new File(path).isDirectory() ? path : null;
    }

    /** What the search of a picked folder saw, for the message when the game files are not found. */
    private final StringBuilder searched = new StringBuilder();
    /**
     * Set by find and read by importGame and the import variants; importGame clears them first,
     * since one activity serves every import.
     */
    private Doc exefs, romfs, romfsImage, romfsImageDir, preLib, preId, preGame;
    private boolean packages; // game packages (.nsp, .xci, ...) below the pick
    // Folders listed so far; only the first 24 go into the message.
    private int searchedDirs;

    // Game import with "use in place" instead of a copy.
    private static volatile boolean importInPlace;

    // The loose romfs files being imported, read by native code through openRomfsFile.
    private Uri romfsTree;
    /**
     * romfsFiles and romfsPaths are parallel lists: an index from native code picks both the
     * document and its relative path.
     */
    private final List<Doc> romfsFiles = new ArrayList<>();
    private final List<String> romfsPaths = new ArrayList<>();
    private ContentProviderClient romfsClient;
    private String romfsOpenError;

    public static void pickGameFolder() {
        // Cleared here; pickGameFolderInPlace sets it again after this call.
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

    public static void pickGameFolderInPlace() {
        // Without all files access the settings page opens and the attempt ends with result 5 and
        // a message; the package-specific page falls back to the general one if it can't open.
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
        pickGameFolder();
        importInPlace = true;
    }

    /** Looks for the exefs, the romfs (or a romfs.bin) and prebuilt game code under a picked folder. */
    private void find(Uri tree, Doc dir, int depth) {
        // Stops below depth 4, or once exefs and some romfs source are both found.
        if (depth > 4 || exefs != null && (romfs != null || romfsImage != null)) return;
        List<Doc> items = children(tree, dir.id);
        // searchedDirs counts every listed folder, but only the first 24 are described, as in
        // "(picked): 3 items exefs/ romfs/".
        if (searchedDirs++ < 24)
            searched.append(searched.length() > 0 ? "; " : "")
                    .append(depth == 0 ? "(picked)" : dir.name).append(": ").append(items.size()).append(" items")
                    .append(named(items, "main") != null ? " main" : "")
                    .append(named(items, "main.npdm") != null ? " main.npdm" : "")
                    .append(named(items, "Pack") != null ? " Pack/" : "")
                    .append(named(items, "Mals") != null ? " Mals/" : "")
                    .append(named(items, "romfs.bin") != null ? " romfs.bin" : "")
                    .append(named(items, "exefs") != null ? " exefs/" : "")
                    .append(named(items, "romfs") != null ? " romfs/" : "");
        // Prebuilt code is taken only from a folder holding all three files, and the first such
        // folder wins.
        if (preLib == null && named(items, "totkgame.so") != null && named(items, "totkgame.so.id") != null
                && named(items, "totkgame.so.game") != null) {
            preLib = named(items, "totkgame.so");
            preId = named(items, "totkgame.so.id");
            preGame = named(items, "totkgame.so.game");
        }
        // exefs is the folder that holds main and main.npdm, whatever its own name.
        if (exefs == null && named(items, "main") != null && named(items, "main.npdm") != null) exefs = dir;
        Doc pack = named(items, "Pack"), mals = named(items, "Mals");
        // The romfs is the folder whose Pack and Mals are both folders.
        if (romfs == null && pack != null && pack.dir && mals != null && mals.dir) romfs = dir;
        // A complete romfs image instead of loose files.
        Doc image = named(items, "romfs.bin");
        if (romfsImage == null && image != null && !image.dir) {
            romfsImage = image;
            romfsImageDir = dir;
        }
        // The search does not descend into the folders chosen as romfs or exefs, nor into any
        // folder named Pack; game package names are only noticed in the folders it lists.
        if (dir != romfs && dir != exefs) for (Doc c : items) {
            String n = c.name == null ? "" : c.name.toLowerCase();
            if (n.endsWith(".nsp") || n.endsWith(".xci") || n.endsWith(".nca")
                    || n.endsWith(".nsz") || n.endsWith(".xcz")) packages = true;
            if (c.dir && !"Pack".equals(c.name)) find(tree, c, depth + 1);
        }
    }

    /** Imports the game files of a picked folder and reports the result to native code. */
    private void importGame(Uri tree) {
        // Each search field lives on the activity, so every field is reset before a new search.
        nativeImportLooking();
        int result = 5;
        try {
            romfsImageDir = null;
            romfsImage = null;
            romfs = null;
            exefs = null;
            preGame = null;
            preId = null;
            preLib = null;
            listedTwice = 0;
            packages = false;
            searched.setLength(0);
            searchedDirs = 0;
            Doc root = new Doc();
            root.id = DocumentsContract.getTreeDocumentId(tree);
            root.dir = true;
            find(tree, root, 0);
            // Result 2 means the files were not found, 3 that game packages were seen instead of
            // extracted files; the detail lists which half was missing.
            if (exefs == null || romfs == null && romfsImage == null) {
                String detail = (exefs == null ? "no folder with main and main.npdm" : "exefs/ found")
                        + ", "
                        + (romfs == null && romfsImage == null
                                ? "no folder with Pack/ and Mals/ nor a romfs.bin" : "romfs found")
                        + " - looked in " + searched
                        + (searchedDirs > 24 ? "; ..." : "");
                Log.w(TAG, "game files: " + detail);
                nativeImportDetail(detail);
                nativeImportDone(packages ? 3 : 2);
                return;
            }

            // The start of the main executable tells the game version.
            Doc main = named(children(tree, exefs.id), "main");
            byte[] header = new byte[72];
            try (InputStream in = getContentResolver()
                    .openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, main.id))) {
                // Loops because a read may return fewer bytes; a file shorter than 72 bytes leaves
                // zeros after its end.
                for (int off = 0, n; off < 72; off += n) {
                    n = in.read(header, off, 72 - off);
                    if (n <= 0) break;
                }
            }
            // 0 means the header is not one the native code recognizes, which gives result 4.
            int version = nativeGameVersion(header);
            if (version == 0) {
                nativeImportDone(4);
                return;
            }
            // A romfs.bin takes precedence, then an in-place import, then the copy by path with
            // all files access; only if all of these are skipped does the provider-based build
            // below run.
            if (romfsImage != null) {
                importImage(tree, version);
                return;
            }
            if (importInPlace) {
                importInPlace(tree, version);
                return;
            }
            // copyByPath returns true when it took the import over and already reported its
            // result.
            if (copyByPath(tree, version)) return;

            romfsTree = tree;
            romfsFiles.clear();
            romfsPaths.clear();
            // Paths are relative to the romfs folder, for example "System/Version.txt".
            listFiles(tree, romfs, "");
            if (listedTwice > 0)
                Log.w(TAG, "the file provider listed " + listedTwice + " entries twice: once each kept");
            int versionIndex = romfsPaths.indexOf("System/Version.txt");
            boolean ok = nativeCheckRomfs(version, romfsPaths.toArray(new String[0]),
                    versionIndex >= 0 ? readText(tree, romfsFiles.get(versionIndex)) : "");
            // Result 6 means the listed romfs does not match the version.
            if (!ok) {
                romfsFiles.clear();
                romfsPaths.clear();
                nativeImportDone(6);
                return;
            }

            long romfsBytes = 0;
            // addExact throws on overflow, which the catch below reports with result 5.
            for (Doc d : romfsFiles) romfsBytes = Math.addExact(romfsBytes, d.size);
            String treeId = DocumentsContract.getTreeDocumentId(tree);
            // The part of the tree id after its last ':' names the import, for example
            // "primary:Games/Game" gives "Games/Game"; native code returns the destination folder.
            File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
            reported = 0;
            copied = 0;
            total = Math.addExact(romfsBytes, treeBytes(tree, exefs));
            copyTree(tree, exefs, new File(dest, "exefs"));
            // The prebuilt code is copied only when its .game file, trimmed, is the version as a
            // decimal number.
            if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
                copyDoc(tree, preId, new File(dest, "totkgame.so.id"));
                copyDoc(tree, preLib, new File(dest, "totkgame.so"));
                Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
            }
            nativeImportProgress(copied, total);

            long[] sizes = new long[romfsFiles.size()];
            for (int i = 0; i < sizes.length; i++) sizes[i] = romfsFiles.get(i).size;
            romfsOpenError = null;
            String error;
            try {
                // During this call native code opens files through openRomfsFile by index, so the
                // lists must stay intact until it returns; the provider client is closed even if
                // it throws.
                error = nativeBuildRomfs(romfsPaths.toArray(new String[0]), sizes);
            } finally {
                closeRomfsClient();
            }
            romfsFiles.clear();
            romfsPaths.clear();
            if (error != null) {
                // openRomfsFile's last failure reason is added to the detail when it was the
                // cause.
                if (romfsOpenError != null) nativeImportDetail(error + " - " + romfsOpenError);
                Log.e(TAG, "game data image: " + error);
                nativeImportDone(5);
                return;
            }
            // 0 is set only after every step succeeded; an exception keeps 5 and adds its class
            // and message as detail.
            result = 0;
        } catch (Exception e) {
            Log.e(TAG, "game files: " + e);
            nativeImportDetail(e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        }
        nativeImportDone(result);
    }

    /** Lists the loose romfs files with their paths relative to the romfs folder. */
    private void listFiles(Uri tree, Doc dir, String prefix) throws IOException {
        for (Doc c : children(tree, dir.id)) {
            String path = prefix + c.name;
            if (c.dir) {
                listFiles(tree, c, path + "/");
                continue;
            }
            // The native build takes sizes up front, so a file without a reported size stops the
            // import here.
            if (c.size < 0)
                throw new IOException("The file provider did not report a size for " + c.name
                        + ". Copy the extracted game files to a local folder and select it again.");
            romfsFiles.add(c);
            romfsPaths.add(path);
        }
    }

    /** Called from native code: a detached read descriptor of romfs file {@code index}, or -1. */
    private int openRomfsFile(int index) {
        // Up to three attempts, sleeping 1 s after the first and 2 s after the second; a
        // RemoteException drops the cached client so the next attempt acquires a fresh one.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(romfsTree, romfsFiles.get(index).id);
        for (int attempt = 1; ; attempt++) {
            try {
                // An unstable client is cached across calls.
                if (romfsClient == null) romfsClient = getContentResolver().acquireUnstableContentProviderClient(uri);
                ContentProviderClient client = romfsClient;
                if (client == null) throw new IOException("no file provider for " + uri.getAuthority());
                ParcelFileDescriptor pfd = client.openFile(uri, "r");
                if (pfd == null) throw new IOException("the file provider gave no file");
                return pfd.detachFd();
            } catch (Exception e) {
                String why = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                Log.w(TAG, "opening " + romfsPaths.get(index) + ", try " + attempt + ": " + why);
                if (e instanceof RemoteException) closeRomfsClient();
                if (attempt == 3) {
                    romfsOpenError = why;
                    return -1;
                }
                try {
                    Thread.sleep(attempt * 1000L);
                } catch (InterruptedException interrupted) {
                    return -1;
                }
            }
        }
    }

    private void closeRomfsClient() {
        ContentProviderClient client = romfsClient;
        // Also called after the build, so a later import acquires a new client.
        if (client != null) client.close();
        romfsClient = null;
    }

    /**
     * With all files access, a romfs folder that has a file system path is built from there
     * instead of through the file provider. False when that can't be done.
     */
    private boolean copyByPath(Uri tree, int version) throws IOException {
        // Needs all files access and a path where System/RegionLangMask.txt is readable; otherwise
        // false, and importGame goes on to the provider route.
        if (!Environment.isExternalStorageManager()) return false;
        String path = documentPath(romfs.id);
        if (path == null || !new File(path, "System/RegionLangMask.txt").canRead()) return false;
        // A failed check still returns true, since result 6 was already reported.
        if (!nativeCheckRomfsDir(version, path)) {
            nativeImportDone(6);
            return true;
        }
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
        reported = 0;
        copied = 0;
        // Only the exefs counts toward progress, as native code reads the romfs from its path.
        total = treeBytes(tree, exefs);
        copyTree(tree, exefs, new File(dest, "exefs"));
        if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
            copyDoc(tree, preId, new File(dest, "totkgame.so.id"));
            copyDoc(tree, preLib, new File(dest, "totkgame.so"));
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

    /** Imports with a romfs.bin: copied, or in place through a romfs.link. */
    private void importImage(Uri tree, int version) throws IOException {
        // The descriptor is detached and handed to native code for the check.
        if (!nativeCheckRomfsImage(version, docFd(tree, romfsImage))) {
            nativeImportDone(6);
            return;
        }
        String path = null;
        // In place needs the image's folder as a path and the file readable there; otherwise
        // result 5 with a message.
        if (importInPlace) {
            String dir = documentPath(romfsImageDir.id);
            if (dir != null) path = new File(dir, romfsImage.name).getPath();
            if (path == null || !new File(path).canRead()) {
                nativeImportDetail("this romfs.bin can't be used in place (" + (path == null ? romfsImage.id : path)
                        + "): choose Copy them, or a folder on the phone's storage");
                nativeImportDone(5);
                return;
            }
        }
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
        reported = 0;
        copied = 0;
        // In place counts only the exefs; a copy adds the image size, with an unknown size counted
        // as 0.
        total = Math.addExact(path == null ? Math.max(romfsImage.size, 0) : 0, treeBytes(tree, exefs));
        copyTree(tree, exefs, new File(dest, "exefs"));
        if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
            copyDoc(tree, preId, new File(dest, "totkgame.so.id"));
            copyDoc(tree, preLib, new File(dest, "totkgame.so"));
            Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
        }
        nativeImportProgress(copied, total);
        int fd;
        if (path != null) {
            // The link file holds the image path and a newline, in place of a romfs.bin copy.
            try (OutputStream out = new FileOutputStream(new File(dest, "romfs.link"))) {
                out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "game data used in place: " + path);
            // A descriptor is still opened through the provider for native code.
            fd = docFd(tree, romfsImage);
        } else {
            File image = new File(dest, "romfs.bin");
            try (InputStream in = getContentResolver().openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, romfsImage.id));
                 OutputStream out = new FileOutputStream(image)) {
                if (in == null) throw new IOException("Could not open " + romfsImage.name);
                byte[] buf = new byte[1 << 20];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    copied += n;
                    if (copied - reported > (16 << 20)) {
                        reported = copied;
                        nativeImportProgress(copied, total);
                    }
                }
            }
            // A known size must match the copied length exactly, otherwise the import fails.
            if (romfsImage.size >= 0 && image.length() != romfsImage.size)
                throw new IOException("romfs.bin: copied " + image.length() + " of " + romfsImage.size + " bytes");
            Log.i(TAG, "game data copied: " + image.length() + " bytes");
            // The detached descriptor of the local copy goes to native code.
            fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
        }
        nativeImportProgress(total, total);
        // A non-null string is an error and gives result 5.
        if (nativeImageLoose(fd) != null) {
            nativeImportDone(5);
            return;
        }
        nativeImportDone(0);
    }

    /** Imports with the romfs used where it lives, through a romfs.link. */
    private void importInPlace(Uri tree, int version) throws IOException {
        String path = documentPath(romfs.id);
        // Same test as copyByPath: the folder needs a path where System/RegionLangMask.txt is
        // readable.
        if (path != null && new File(path, "System/RegionLangMask.txt").canRead()) {
            if (!nativeCheckRomfsDir(version, path)) {
                nativeImportDone(6);
                return;
            }
            String treeId = DocumentsContract.getTreeDocumentId(tree);
            File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
            reported = 0;
            copied = 0;
            total = treeBytes(tree, exefs);
            copyTree(tree, exefs, new File(dest, "exefs"));
            if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
                copyDoc(tree, preId, new File(dest, "totkgame.so.id"));
                copyDoc(tree, preLib, new File(dest, "totkgame.so"));
                Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
            }
            nativeImportProgress(copied, total);
            // The link holds the romfs path and a newline; nothing of the romfs is copied.
            try (OutputStream out = new FileOutputStream(new File(dest, "romfs.link"))) {
                out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "game data used in place: " + path);
            nativeImportDone(0);
            return;
        }
        nativeImportDetail("this folder can't be used in place (" + (path == null ? romfs.id : path)
                + "): choose Copy them, or a folder on the phone's storage");
        nativeImportDone(5);
    }

    /** A driver file name: a library, a zip or an adpkg. */
    private static final Pattern DRIVER_FILE = Pattern.compile("\\.(so|zip|adpkg)$", Pattern.CASE_INSENSITIVE);

    /** Unpacks the bundled game code builder when the apk's copy changed. */
    private void unpackGen(File gen) throws IOException {
        // A missing or empty "gen" asset folder means this apk bundles no builder.
        String[] top = getAssets().list("gen");
        if (top == null || top.length == 0) {
            // No builder in this apk: remove what an earlier one left.
            if (gen.exists()) deleteTree(gen);
            return;
        }

        // gen.id identifies the builder; without it, the install time does.
        String stamp;
        // The "gen.id" asset text makes the stamp; without it the install time is used, so every
        // update unpacks again.
        try (InputStream in = getAssets().open("gen.id")) {
            stamp = "sha256:" + new String(readAll(in), StandardCharsets.US_ASCII).trim();
        } catch (IOException old) {
            try {
                stamp = "install:" + getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (Exception e) {
                throw new IOException("Could not identify the bundled game builder", e);
            }
        }

        File stampFile = new File(gen, ".stamp");
        String content = stampFile.exists() ? readSmall(stampFile) : "";
        // The stamp is written last and deleteTree removes the old one, so an interrupted unpack
        // leaves no matching stamp and is redone on the next start.
        if (!stamp.equals(content)) {
            deleteTree(gen);
            copyAssetTree("gen", gen);
            try (OutputStream out = new FileOutputStream(stampFile)) {
                out.write(stamp.getBytes());
            }
            Log.i(TAG, "unpacked the game code builder to " + gen);
        }
    }

    /** Copies one asset subtree, files plus empty folders. */
    private void copyAssetTree(String path, File dir) throws IOException {
        AssetManager assets = getAssets();
        String[] entries = assets.list(path);
        // list returns nothing for both a file and an empty folder; open tells them apart.
        if (entries == null || entries.length == 0) {
            InputStream opened;
            try {
                opened = assets.open(path); // a file
            } catch (IOException folder) { // not a file: an empty folder
                dir.mkdirs();
                return;
            }
            try (InputStream in = opened) {
                dir.getParentFile().mkdirs();
                copy(in, dir);
            }
            return;
        }
        dir.mkdirs();
        for (String e : entries) copyAssetTree(path + "/" + e, new File(dir, e));
    }

    /**
     * Never closes in; the caller owns the stream.
     */
    private static File copy(InputStream in, File dst) throws IOException {
        return copyNoClose(in, dst);
    }

    /** Copies the rest of {@code in} into {@code dst}, leaving {@code in} open. */
    private static File copyNoClose(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            // Copies until read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return dst;
        }
    }

    /** Copies the document at {@code fromUri} to the file {@code toPath}. */
    public static boolean copyDocument(String fromUri, String toPath) {
        // Returns false when the provider gives no stream or anything fails, after logging.
        try (InputStream in = self.getContentResolver().openInputStream(Uri.parse(fromUri));
             OutputStream out = new FileOutputStream(toPath)) {
            if (in == null) return false;
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copy " + fromUri + " to " + toPath, e);
            return false;
        }
    }

    /** The display name of a document, or "". */
    public static String documentName(String uri) {
        try (Cursor c = self.getContentResolver().query(
                Uri.parse(uri), new String[]{ "_display_name" }, null, null, null)) {
            // "" when there is no row, the column is null or the query fails.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception e) {
        }
        return "";
    }

    private static void copyIfChanged(File src, File dst) throws IOException {
        if (!src.exists()) return;
        // Skips the copy when the target has the same length and is at least as new; for example,
        // same length and an older source leaves it alone.
        if (dst.exists() && dst.length() == src.length() && dst.lastModified() >= src.lastModified()) return;
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        }
        Log.i(TAG, "copied " + src + " -> " + dst);
    }

    /**
     * A custom Vulkan driver to load, or null (system driver). The picked file is unpacked
     * once into the internal "drivers" folder; a ".source" marker there records which file
     * it came from and which library it gave.
     */
    private File customDriver() throws IOException {
        // Only file names ending in .so, .zip or .adpkg count; with several, the first in sorted
        // order is used.
        File drivers = new File(getExternalFilesDir(null), "drivers");
        drivers.mkdirs();
        File[] packages = drivers.listFiles((dir, name) -> DRIVER_FILE.matcher(name).find());
        if (packages == null || packages.length == 0) return null;

        Arrays.sort(packages);
        File pkg = packages[0];
        // The unpack folder is the package name without its extension, for example "mydriver.zip"
        // gives files/drivers/mydriver.
        File sidecar = new File(getFilesDir(), "drivers/" + DRIVER_FILE.matcher(pkg.getName()).replaceAll(""));
        File marker = new File(sidecar, ".source");
        // Length and modification time stand for the package's identity; a new pick changes at
        // least one of them.
        String stamp = pkg.length() + ":" + pkg.lastModified();
        String[] seen = marker.exists() ? readSmall(marker).split("\n") : new String[0];
        File unpacked = seen.length == 2 ? new File(sidecar, seen[1]) : null;
        // The marker holds two lines, the stamp and the library name; the earlier unpack is reused
        // only if both match and the library still exists.
        if (unpacked != null && stamp.equals(seen[0]) && unpacked.exists()) return unpacked;

        deleteTree(sidecar);
        sidecar.mkdirs();

        File library = null;
        int kind = driverKind(pkg);
        if (kind == 2) { // a bare library
            try (InputStream in = new FileInputStream(pkg)) {
                // A bare library keeps its name when it ends in .so and is saved as
                // "libvulkan_custom.so" otherwise, for example for an .adpkg that is an ELF file.
                library = copy(in, new File(sidecar, pkg.getName().toLowerCase().endsWith(".so")
                        ? pkg.getName() : "libvulkan_custom.so"));
            }
        } else if (kind == 1) {
            String declared = null;
            File vulkan = null; // a library with "vulkan" in its name
            File unnamed = null; // the last library unpacked
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(pkg))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    // The base name only.
                    String name = new File(e.getName()).getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("meta.json")) {
                        try {
                            // readAll reads only the rest of this entry, since ZipInputStream ends
                            // each entry's data at its boundary.
                            declared = new JSONObject(new String(readAll(zin))).optString("libraryName", null);
                        } catch (JSONException bad) {
                            Log.w(TAG, "driver meta.json: " + bad);
                        }
                    } else if (name.endsWith(".so")) {
                        // Entries are flattened to their base names, so two libraries with the
                        // same name in different folders leave only the later one.
                        unnamed = copyNoClose(zin, new File(sidecar, name));
                        if (name.contains("vulkan")) vulkan = unnamed;
                    }
                }
            }

            // meta.json's libraryName first, then a vulkan library, then the last one.
            if (declared != null) library = new File(sidecar, new File(declared).getName());
            // The declared name is used only if such a library was unpacked; otherwise a
            // vulkan-named one, else the last one.
            if (library == null || !library.exists()) library = vulkan != null ? vulkan : unnamed;
        } else {
            Log.w(TAG, "Vulkan driver: " + pkg.getName() + " is neither a zip nor a library");
        }

        // The marker is written only when a library was found, so a failed unpack is tried again
        // on the next start.
        if (library != null) try (OutputStream out = new FileOutputStream(marker)) {
            out.write((stamp + "\n" + library.getName()).getBytes());
        }
        Log.i(TAG, "Vulkan driver: " + pkg.getName() + " -> " + library);
        return library;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Decoded with the platform's default charset.
     */
    private static String readSmall(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in));
        }
    }

    /** The kind of a driver file by its magic: 1 a zip, 2 an ELF library, 0 anything else. */
    private static int driverKind(File file) throws IOException {
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // A file whose first read returns fewer than 4 bytes counts as kind 0.
            if (in.read(magic) != 4) return 0;
        }

        // 'P','K',3,4
        if (magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) return 1;

        // ELF
        if (magic[0] == 127 && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') return 2;
        return 0;
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // listFiles gives null for a plain file or a missing path, so this also deletes single
        // files; failures are ignored.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Imports the save found under a picked folder. */
    private void importSave(Uri tree) {
        try {
            // A null result means no folder with slot_0X/progress.sav within four levels of the
            // pick.
            Doc src = findSave(tree, treeRoot(tree), 0);
            if (src == null) {
                nativeSaveDone(SAVE_NONE, "");
                return;
            }

            // The copy goes to a clean temporary folder; installSave then swaps it in.
            File save = importTmp();
            copySaveTree(tree, src, save);
            installSave(save);

        } catch (Exception e) {
            Log.e(TAG, "save import", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Imports a save zip: the shallowest folder with slot_0X/progress.sav is extracted into a
     * temporary sibling of the save folder and moved into place.
     */
    private void importSaveZip(Uri uri) {
        try {
            // Matches progress.sav in a folder slot_00 to slot_09, at the top or below any folder.
            Pattern progress = Pattern.compile("(?:^|.*/)slot_0[0-9]/progress\\.sav$");
            String root = null; // the shallowest folder holding the slots
            try (ZipInputStream in = new ZipInputStream(getContentResolver().openInputStream(uri))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String name = e.getName().replace('\\', '/');
                    if (!progress.matcher(name).matches()) continue;
                    // The suffix "slot_0N/progress.sav" always has 20 characters, so cutting them
                    // leaves the folder; "backup/save/slot_01/progress.sav" gives "backup/save/".
                    String r = name.substring(0, name.length() - "slot_0N/progress.sav".length());
                    // The shortest folder wins, so a nested copy deeper in the zip is ignored.
                    if (root == null || r.length() < root.length()) root = r;
                }
            }

            if (root == null) {
                nativeSaveDone(SAVE_NONE, "");
                return;
            }

            File save = importTmp();
            String prefix = save.getCanonicalPath() + File.separator;
            int files = 0;
            // The zip is opened a second time because ZipInputStream reads forward only once.
            try (ZipInputStream in = new ZipInputStream(getContentResolver().openInputStream(uri))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String name = e.getName().replace('\\', '/');
                    // Only entries under the chosen folder are extracted, minus the folder's own
                    // entry.
                    if (!name.startsWith(root) || name.length() == root.length()) continue;
                    File out = new File(save, name.substring(root.length()));
                    // Zip slip: an entry must not write outside the temporary folder.
                    if (!out.getCanonicalPath().startsWith(prefix))
                        throw new IOException("a bad path in the zip: " + name);

                    // Directory entries become folders; files also create their parents, as
                    // entries may come without folder entries.
                    if (e.isDirectory()) out.mkdirs();
                    else {
                        out.getParentFile().mkdirs();
                        try (OutputStream os = new FileOutputStream(out)) {
                            byte[] buf = new byte[64 * 1024];
                            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                        }
                        files++;
                    }
                }
            }

            Log.i(TAG, "save zip: " + files + " files from \"" + root + "\"");
            installSave(save);

        } catch (Exception e) {
            Log.e(TAG, "save import (zip)", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** An empty temporary folder beside the save folder. */
    private File importTmp() {
        // Gives "<save folder>.importing" beside the save folder, emptied of anything an earlier
        // attempt left.
        File save = new File(nativeSaveDir());
        File tmp = new File(save.getParentFile(), save.getName() + ".importing");
        deleteTree(tmp);
        return tmp;
    }

    /** Moves the imported save into place, keeping the one before beside it. */
    private void installSave(File tmp) throws IOException {
        File save = new File(nativeSaveDir());
        File keep = new File(save.getParentFile(), save.getName() + ".before-import");
        // An earlier backup is not overwritten: -2, -3 etc.
        for (int n = 2; keep.exists() && n < 100; n++) keep = new File(save.getParentFile(), save.getName() + ".before-import-" + n);
        boolean had = save.exists();

        // If the current save can't be moved aside, nothing else changes.
        if (had && !save.renameTo(keep)) {
            throw new IOException("can't move the current save aside");
        }

        if (!tmp.renameTo(save)) {
            // If the new save can't be put in place, the old one is moved back before failing.
            if (had) keep.renameTo(save); // the save that was there comes back
            throw new IOException("can't put the imported save in place");
        }

        Log.i(TAG, "save imported into " + save + (had ? ", the one before kept as " + keep.getName() : ""));
        // The detail names the backup folder, or "" when there was no save before.
        nativeSaveDone(SAVE_IMPORTED, had ? keep.getName() : "");
    }

    /** Copies a folder of a picked tree into {@code dst}. */
    private void copySaveTree(Uri tree, Doc dir, File dst) throws IOException {
        // Creating the folder may fail only if it does not already exist.
        if (!dst.mkdirs() && !dst.isDirectory()) throw new IOException("can't make " + dst);
        ContentResolver resolver = getContentResolver();
        for (Doc c : children(tree, dir.id)) {
            if (c.name == null || c.name.contains("/")) continue;
            File out = new File(dst, c.name);
            if (c.dir) copySaveTree(tree, c, out);
            else
                try (InputStream in = resolver.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, c.id));
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                }
        }
    }

    /**
     * The folder holding slot_0X folders with a progress.sav, at most four levels under
     * {@code dir}, or null.
     */
    private Doc findSave(Uri tree, Doc dir, int depth) {
        List<Doc> items = children(tree, dir.id);
        // The current folder is tested before its subfolders, so the shallowest match along each
        // branch is taken.
        for (Doc c : items)
            if (c.dir && c.name != null && c.name.matches("slot_0[0-9]")
                    && named(children(tree, c.id), "progress.sav") != null)
                return dir;
        if (depth >= 4) return null;
        for (Doc c : items)
            if (c.dir) {
                Doc found = findSave(tree, c, depth + 1);
                if (found != null) return found;
            }
        return null;
    }

    /** The root folder of a picked tree. */
    private Doc treeRoot(Uri tree) {
        Doc root = new Doc();
        root.id = DocumentsContract.getTreeDocumentId(tree);
        root.dir = true;
        return root;
    }

    /** Writes the save folder's contents into one zip at {@code uri}. */
    private void exportSaveZip(Uri uri) {
        try {
            File save = new File(nativeSaveDir());
            // A missing save folder is reported as SAVE_NONE, with no file written.
            if (!save.isDirectory()) {
                nativeSaveDone(SAVE_NONE, "");
                return;
            }

            // "wt" truncates, so a document that already existed is fully replaced.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("can't write there");
                // finish completes the zip without closing out; the surrounding try closes out
                // after that.
                ZipOutputStream zip = new ZipOutputStream(out);
                zipTree(zip, save, "");
                zip.finish();
            }

            // The zip's display name, if the provider tells it.
            String shown = uri.getLastPathSegment();
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
                if (c != null && c.moveToFirst()) shown = c.getString(0);
            } catch (Exception ignored) {
            }

            Log.i(TAG, "save exported from " + save + " as " + shown);
            nativeSaveDone(SAVE_EXPORTED, shown);

        } catch (Exception e) {
            Log.e(TAG, "save export", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Adds the files under {@code dir} to the zip, sorted, with paths after {@code prefix}. */
    private void zipTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        // Sorting keeps the entry order stable between exports.
        java.util.Arrays.sort(children);

        for (File f : children) {
            String rel = prefix + f.getName();
            // An unreadable entry stops the whole export with a message, rather than leaving a zip
            // with gaps.
            if (!f.canRead()) {
                throw new IOException(rel + " can't be read: another app put it there, and it keeps that app's owner. " + "Bring a save in with Import saves instead (the folder there now is kept beside it).");
            }

            if (f.isDirectory()) {
                // Folders get their own entries ending in "/" before their contents.
                zip.putNextEntry(new ZipEntry(rel + "/"));
                zip.closeEntry();
                zipTree(zip, f, rel + "/");
            } else {
                zip.putNextEntry(new ZipEntry(rel));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
                }
                zip.closeEntry();
            }
        }
    }

    /** Copies the files of one asset folder into {@code dst}. */
    private void copyAssets(String path, File dst) throws IOException {
        AssetManager assets = getAssets();

        String[] entries = assets.list(path);
        // Only files are copied: opening a subfolder throws FileNotFoundException and it is
        // skipped.
        if (entries != null) {
            dst.mkdirs();
            for (String e : entries) {
                try (InputStream in = assets.open(path + "/" + e)) {
                    copy(in, new File(dst, e));
                } catch (FileNotFoundException dir) {
                    // not a file (a folder): skipped
                }
            }
        }
    }

    /**
     * Not static, unlike the others: during this call native code calls back openRomfsFile on this
     * instance; it returns an error text or null.
     */
    private native String nativeBuildRomfs(String[] paths, long[] sizes);

    private static native String nativeBuildRomfsDir(String path);

    private static native boolean nativeCheckRomfs(int version, String[] paths, String versionText);

    private static native boolean nativeCheckRomfsDir(int version, String path);

    private static native boolean nativeCheckRomfsImage(int version, int fd);

    private static native void nativeDeviceStats(float tempC, float batteryPct, float savingWatts, int thermal, float headroom);

    private static native void nativeDriverPicked(String name);

    /**
     * Returns 0 for a header it does not recognize, which importGame turns into result 4.
     */
    private static native int nativeGameVersion(byte[] header);

    private static native String nativeImageLoose(int fd);

    /**
     * Returns the path of the destination folder for the import named by its first argument.
     */
    private static native String nativeImportBegin(String name, int version);

    private static native void nativeImportDetail(String detail);

    private static native void nativeImportDone(int result);

    private static native void nativeImportLooking();

    private static native void nativeImportProgress(long done, long total);

    private static native void nativeLogFolderPicked(String name);

    private static native void nativeLsfgImported(int result, String detail);

    private static native void nativeModImportDone(String result);

    /**
     * Path of the save folder, used as the source for exports and the target for imports.
     */
    private static native String nativeSaveDir();

    private static native void nativeSaveDone(int result, String detail);
}
