/*
 * Hosts the game in an SDL activity and links its native side to Android's touch input, motion
 * sensors, refresh-rate modes, input devices and document picker and creator. Native code calls
 * the public hook methods, which read any values they need and then post the real work to the UI
 * thread. Three flags (controlsWanted, menuOpen and realWiimote) together decide whether the touch
 * controls are shown, and applyControlsVisibility is where they meet. File picks and save exports
 * go out through startActivityForResult and come back in onActivityResult, which hands the copying
 * to a worker thread that reports paths or a result code to the native side. Startup clears the
 * last run's leftovers, builds the command line and registers display and input-device listeners,
 * which onDestroy removes again.
 */
package dev.nebula.galaxy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import dev.nebula.sdl.SDLActivity;
import dev.nebula.sdl.SDLSurface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.WindowApi35;

// Runs the game through SDL and connects the native side to the touch controls, motion
// sensors, display modes and the system's document picker and creator.
public class GameActivity extends SDLActivity implements SensorEventListener
{
    private static final String TAG = "Nebula";
    /**
     * Request codes that onActivityResult uses to tell the picker's answer from the document
     * creator's; any other code is passed on to SDLActivity.
     */
    private static final int PICK_FILES_REQUEST = 0x4E42;
    private static final int SAVE_COPY_REQUEST = 0x4E43;
    // Which kind of file the current pick asks for.
    private int pickKind;
    // The file the pending export copies.
    private File saveCopyFile;

    /**
     * Input modes as returned by nativeInputMode: INPUT_PHONE always wants the touch controls,
     * INPUT_AUTO wants them only while no controller or realWiimote is in use, and any other mode
     * hides them (see applyInputMode).
     */
    private static final int INPUT_PHONE = 4;
    private static final int INPUT_AUTO = 0;

    /**
     * Sends the native side the refresh rate of the mode that DisplayRate.fastestMode picks for
     * the current display. Does nothing while the activity has no display. Called at startup and
     * again by displayListener.
     */
    private void reportPanelRate()
    {
        Display display = getDisplay();
        if (display != null)
            nativePanelRate(DisplayRate.fastestMode(display).getRefreshRate());
    }
    /// Asks the window for a display mode that fits the wanted frame rate; rates up to 61 leave
    /// the choice to the system.
    private void applyDisplayRate(float hz)
    {
        Display display = getDisplay();
        if (display == null)
            return;
        // A rate in (0, 61] maps to mode id 0, which leaves the choice to the system. For example,
        // 60 gives id 0, while 120, 0, a negative rate or the infinity from an unlimited setting
        // all go to DisplayRate.modeFor, and a null result from it also becomes id 0.
        Display.Mode mode = hz > 0 && hz <= 61 ? null : DisplayRate.modeFor(display, hz);
        int id = mode != null ? mode.getModeId() : 0;
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The window attributes are written only when the id differs, so repeated requests for the
        // same rate leave the window untouched and log nothing.
        if (attrs.preferredDisplayModeId != id)
        {
            attrs.preferredDisplayModeId = id;
            getWindow().setAttributes(attrs);
            Log.i(TAG, "display mode "
                + (mode != null ? mode.getRefreshRate() + " Hz" : "the system's")
                + " for frame rate " + hz
                + " (was " + display.getMode().getRefreshRate() + " Hz)");
        }
    }
    /// The max_fps setting from config.ini, 60 when it can't be read.
    private float savedFrameRate()
    {
        // Every line is scanned, so the last max_fps line wins, and without one the default of 60
        // stands. For example, "max_fps=144" gives 144 and "max_fps=unlimited" gives positive
        // infinity.
        float rate = 60;
        try (BufferedReader reader = new BufferedReader(
            new FileReader(new File(nativeData(), "config.ini"))))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith("max_fps="))
                {
                    String value = line.substring("max_fps=".length()).trim();
                    rate = value.equals("unlimited")
                        ? Float.POSITIVE_INFINITY : Float.parseFloat(value);
                }
            }
            return rate;
        }
        catch (Exception never)
        {
            // A missing or unreadable file ends here, and so does a value that isn't a number such
            // as "max_fps=fast" (NumberFormatException); both give 60.
            return 60;
        }
    }

    /**
     * Shared empty result: it is the toArray template in deliverPickedFiles and the list sent when
     * no picker exists.
     */
    private static final byte[][] NO_PICKS = new byte[0][];

    /// Where picked documents are copied to.
    private File pickedFolder()
    {
        // Kept under the data folder; onCreate removes it at each launch, and each new pick clears
        // the subfolder for its kind.
        return new File(nativeData(), ".picked");
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. listFiles returns null
     * for a plain file or a missing path, which then gets just the single delete. Failed deletes
     * are not reported.
     */
    private static void deleteTree(File node)
    {
        File[] children = node.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleteTree(child);
        }
        node.delete();
    }


    /// Copies one opened document into the pick folder under its own name, where the emulator
    /// can open it like any file. Null when the document can't be read.
    private File copyDocument(Uri uri, File folder)
    {
        String name = null;
        try (Cursor cursor = getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
        {
            // The display name is optional in a provider's answer, so a null cursor, an empty
            // cursor or a null column all leave name null.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                name = cursor.getString(0);
        }
        catch (Exception noName)
        {
            Log.w(TAG, "no name for a picked file", noName);
        }
        // Path separators and other characters not allowed in file names become underscores, so
        // "a/b:c.bin" becomes "a_b_c.bin"; a name that is blank after trimming falls back to
        // "file".
        name = name == null ? "" : name.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        if (name.isEmpty())
            name = "file";
        // mkdirs returns false when the folder already exists, so failure is reported only when
        // the path still isn't a directory.
        if (!folder.mkdirs() && !folder.isDirectory())
            return null;
        File target = new File(folder, name);
        try (InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(target))
        {
            if (in == null)
                return null;
            // Copies in 1 MiB chunks until read returns -1.
            byte[] buffer = new byte[1 << 20];
            int read;
            while ((read = in.read(buffer)) >= 0)
                out.write(buffer, 0, read);
        }
        catch (Exception failed)
        {
            Log.e(TAG, "a picked file could not be copied", failed);
            // A partly written copy is deleted and null is returned, so its path is left out of
            // the list sent to the native side.
            target.delete();
            return null;
        }
        return target;
    }

    /// Copies each picked document into its own numbered folder and passes the copies' paths
    /// to the native side. Runs off the UI thread.
    private void deliverPickedFiles(File folder, ArrayList<Uri> uris)
    {
        // A fresh pick replaces the folder's contents rather than adding to what the last
        // choice left there
        deleteTree(folder);
        // Paths are sent as UTF-8 byte arrays rather than strings. Documents that fail to copy are
        // skipped, so the list can be shorter than the pick, down to empty.
        ArrayList<byte[]> paths = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++)
        {
            // Each document gets a folder named by its index (0, 1, 2, ...), so two picked
            // documents with the same display name don't overwrite each other.
            File copy = copyDocument(uris.get(i), new File(folder, Integer.toString(i)));
            if (copy != null)
                paths.add(copy.getPath().getBytes(StandardCharsets.UTF_8));
        }
        // An empty list, from a cancelled pick or when no document could be read, is delivered the
        // same way as a full one.
        nativeFilesPicked(paths.toArray(NO_PICKS));
    }

    /// Asks the system for documents of one kind, on the UI thread. Without a picker the
    /// native side gets an empty list.
    private void pickFilesNow(int kind)
    {
        // Kept in a field because onActivityResult needs it to choose the target folder; a second
        // pick made before the first answer arrives replaces it.
        pickKind = kind;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered; the kind only controls multi-select and the folder the copies
        // land in.
        intent.setType("*/*");
        // Saves are picked one at a time
        intent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE, kind != PICK_SAVE);
        try
        {
            startActivityForResult(intent, PICK_FILES_REQUEST);
        }
        catch (ActivityNotFoundException none)
        {
            Log.e(TAG, "no document picker", none);
            // The native side still gets an answer, an empty list, so the pick request doesn't go
            // unanswered.
            nativeFilesPicked(NO_PICKS);
        }
    }

    /// Handles the answers of the export's document creator and of the file picker.
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        // The export branch is checked first and fully handles its own request code.
        if (request == SAVE_COPY_REQUEST)
        {
            File source = saveCopyFile;
            // Cleared before it is used, so one pending export is matched to exactly one answer.
            saveCopyFile = null;
            // Codes sent to nativeCopySaved: 0 for success, SAVE_EXPORT_CANCELED (1) for a
            // dismissed creator or missing data, and SAVE_EXPORT_FAILED (2) for errors.
            if (result != Activity.RESULT_OK || data == null
                || data.getData() == null || source == null)
                nativeCopySaved(SAVE_EXPORT_CANCELED);
            else
            {
                Uri destination = data.getData();
                // The write goes to its own thread, and writeSaveExport reports the result to the
                // native side when it finishes.
                new Thread(() -> writeSaveExport(source, destination),
                    "Nebula Save Copy").start();
            }
            return;
        }
        if (request != PICK_FILES_REQUEST)
        {
            super.onActivityResult(request, result, data);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if (result == Activity.RESULT_OK && data != null)
        {
            // A multi-select answer comes as ClipData, while a single pick may only set getData,
            // so both are read with ClipData first.
            if (data.getClipData() != null)
            {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            }
            else if (data.getData() != null)
                uris.add(data.getData());
        }
        // PICK_MIIS goes to "miis", PICK_SAVE to "saves" and any other kind to "mods". A cancelled
        // pick still runs deliverPickedFiles, which empties that folder and sends an empty list.
        File folder = new File(pickedFolder(), pickKind == PICK_MIIS
            ? "miis" : pickKind == PICK_SAVE ? "saves" : "mods");
        // The copies run off the UI thread
        new Thread(() -> deliverPickedFiles(folder, uris), "Nebula Picked Files").start();
    }

    /**
     * Fetched on first use in listenToPhoneMotion.
     */
    private SensorManager sensors;
    /**
     * Last gyroscope reading in display axes, sent along with each accelerometer sample; it is all
     * zeros until the first gyroscope event arrives.
     */
    private final float[] phoneGyro = new float[3];
    // Forwards the controllers' own motion sensors to the native side.
    private final PadSensors padSensors =
        new PadSensors(this,
            new PadSensors.Sink()
            {
                @Override
                public void device(InputDevice device, Sensor gyro,
                    Sensor accel)
                {
                    // Reports each controller that has motion sensors, with flags that say which
                    // of the two sensors it has.
                    nativePadSensorDevice(device.getId(), device.getName(), device.getDescriptor(),
                        device.getVendorId(), device.getProductId(),
                        accel != null, gyro != null);
                }

                @Override
                public void removed(int deviceId)
                {
                    nativePadSensorRemoved(deviceId);
                }

                @Override
                public void sample(int deviceId, int type, long timestamp,
                    float x, float y, float z)
                {
                    nativePadSensor(deviceId, type, timestamp, x, y, z);
                }
            });
    // Whether the input mode wants the touch controls; an open menu hides them regardless.
    private boolean controlsWanted = true;
    // Reports the panel's rate again when the activity's display changes.
    private final DisplayManager.DisplayListener displayListener =
        new DisplayManager.DisplayListener()
        {
            @Override
            public void onDisplayAdded(int displayId)
            {}

            @Override
            public void onDisplayChanged(int displayId)
            {
                // Only changes to the display this activity is on cause a new report; changes to
                // other displays are ignored.
                Display display = getDisplay();
                if (display != null && display.getDisplayId() == displayId)
                    reportPanelRate();
            }

            @Override
            public void onDisplayRemoved(int displayId)
            {}
        };
    /**
     * Null when onCreate returned early because of broken libraries or a missing layout, which is
     * why each user checks it first.
     */
    private TouchControlsView controls;
    /**
     * Set while the native menu is open; it hides the touch controls whatever controlsWanted says.
     */
    private boolean menuOpen;
    // Set while a real Wii Remote is in use, which keeps the touch controls hidden in auto mode.
    private boolean realWiimote;
    // The input device listener registered in onCreate, unregistered in onDestroy.
    private InputManager.InputDeviceListener inputDeviceListener;

    /**
     * The single place that pushes the combined state to the view: the controls are shown only
     * when wanted and no menu is open.
     */
    private void applyControlsVisibility()
    {
        if (controls != null)
            controls.setControlsShown(controlsWanted && !menuOpen);
    }

    /**
     * Brings hidden controls back only in auto mode; in other modes a touch leaves
     * applyInputMode's choice alone. Used for each touch down and for the last controller leaving.
     */
    private void revealControls()
    {
        if (nativeInputMode() != INPUT_AUTO || controlsWanted)
            return;
        controlsWanted = true;
        applyControlsVisibility();
    }

    private void applyInputMode()
    {
        int mode = nativeInputMode();
        // && binds tighter than ||, so phone mode always wants the controls, auto mode wants them
        // only with no controller and no realWiimote, and any other mode hides them.
        controlsWanted = mode == INPUT_PHONE
            || mode == INPUT_AUTO && !controllerConnected() && !realWiimote;
        applyControlsVisibility();
    }

    /**
     * Called for every key and generic motion event. Only a gamepad, joystick or d-pad source in
     * auto mode hides the controls.
     */
    public void controllerUsed(int source)
    {
        if (!fromController(source))
            return;
        if (nativeInputMode() == INPUT_AUTO)
            hideControlsForController();
    }

    // SDL's surface, telling the native side when it goes away and comes back.
    public static final class GameSurface extends SDLSurface
    {
        public GameSurface(Context context)
        {
            super(context);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // The super call runs first, so mIsSurfaceReady reflects SDL's handling of this
            // change; the native side is told only once the surface is ready.
            super.surfaceChanged(holder, format, width, height);
            if (mIsSurfaceReady)
                nativeSurfaceReturned();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The native side is told before SDL's own teardown runs.
            nativeSurfaceWithdrawn();
            super.surfaceDestroyed(holder);
        }
    }

    @Override
    public SDLSurface createSDLSurface(Context context)
    {
        // SDLActivity builds its surface through this factory, so the game gets GameSurface's
        // notifications.
        return new GameSurface(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Clear the last run's error report and leftover picks
        GameFiles.lastError(this).delete();
        // Runs before super.onCreate and before any early return, so the leftovers are cleared
        // even when the libraries fail to load.
        deleteTree(pickedFolder());
        super.onCreate(savedInstanceState);
        // With broken libraries or no layout, nothing below runs: controls stays null and no
        // listeners are registered.
        if (mBrokenLibraries || mLayout == null)
            return;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= 35)
        {
            // The extra window setup is applied only on API level 35 and later.
            WindowApi35.configure(getWindow());
        }

        WiimoteUsb.init(this);

        reportPanelRate(); 
        // Touch slop is sent in pixels for the current density and is sent again on configuration
        // changes.
        nativeTouchSlop(ViewConfiguration.get(this).getScaledTouchSlop());
        getSystemService(DisplayManager.class).registerDisplayListener(displayListener, null);
        // The display mode starts from the saved max_fps; later changes arrive through
        // displayRateChanged.
        applyDisplayRate(savedFrameRate());
        SharedPreferences preferences = GameFiles.controls(this);
        // The listener forwards touch input and state queries to native methods as the player
        // touches or arranges the controls.
        controls = new TouchControlsView(this, new TouchControlsView.Listener()
        {
            @Override
            public void onControls(int packed, float value, float dz)
            {
                nativeTouchControls(packed, value, dz);
            }

            @Override
            public boolean menuContext() {return nativeMenuContext();}

            @Override
            public boolean titleScreen() {return nativeTitleScreen();}

            @Override
            public boolean touchTarget(float x, float y)
            {
                return nativeTouchTargetAt(x, y);
            }

            @Override
            public float cornerButtonsFoot()
            {
                return nativeCornerButtonsFoot();
            }

            @Override
            public void onPointer(int phase, int id, float nx, float ny)
            {
                // In auto mode a new touch brings hidden controls back before the pointer reaches
                // the native side.
                if (phase == PHASE_DOWN)
                    revealControls();
                nativePointer(phase, id, nx, ny);
            }

            @Override
            public void arrangingDone()
            {
                nativeArrangingDone();
                // Visibility is pushed again once arranging ends, so the view follows
                // controlsWanted and menuOpen.
                applyControlsVisibility();
            }

            @Override
            public void touchSettings(int size, int opacity, boolean haptics)
            {
                // Opacity is stored as a fraction (60 becomes 0.6, matching the 0.6 default read
                // below). Size is not stored here; the native side gets all three values.
                GameFiles.controls(GameActivity.this)
                    .edit()
                    .putFloat("opacity", opacity / 100f)
                    .putBoolean("haptics", haptics)
                    .apply();
                nativeTouchSettings(size, opacity, haptics);
            }
        });
        // Only opacity and haptics come from these preferences.
        controls.configure(preferences.getFloat("opacity", 0.6f),
            preferences.getBoolean("haptics", true));
        mLayout.addView(controls, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Input devices and the input mode are checked once at startup, and the listener below
        // keeps them current afterwards.
        reportInputDevices();
        applyInputMode();
        // In auto mode a connected controller hides the touch controls and the last one
        // leaving brings them back
        getSystemService(InputManager.class)
            .registerInputDeviceListener(
                inputDeviceListener = new InputManager.InputDeviceListener()
                {
                    @Override
                    public void onInputDeviceAdded(int deviceId)
                    {
                        // Reported again on every add and every removal, so the native side
                        // follows keyboards and mice as they come and go.
                        reportInputDevices();
                        if (nativeInputMode() == INPUT_AUTO
                            && isController(InputDevice.getDevice(deviceId)))
                            hideControlsForController();
                    }

                    @Override
                    public void onInputDeviceChanged(int deviceId)
                    {}

                    @Override
                    public void onInputDeviceRemoved(int deviceId)
                    {
                        reportInputDevices();
                        // The controls return in auto mode once the last controller is gone and
                        // no real Wii Remote is in use.
                        if (nativeInputMode() == INPUT_AUTO
                            && !controllerConnected() && !realWiimote)
                            revealControls();
                    }
                },
                null
            );
    }

    @Override
    public void onDestroy()
    {
        // The display listener was registered only when the libraries loaded, and the input
        // listener field stays null if onCreate returned early.
        if (!mBrokenLibraries)
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        if (inputDeviceListener != null)
            getSystemService(InputManager.class).unregisterInputDeviceListener(inputDeviceListener);
        super.onDestroy();
        // A finishing activity also ends its process.
        if (isFinishing())
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Scaled slop depends on density, which a configuration change can alter.
        if (!mBrokenLibraries)
            nativeTouchSlop(ViewConfiguration.get(this).getScaledTouchSlop());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Hide the system bars again whenever the window regains focus.
        if (hasFocus)
        {
            WindowInsetsController wic = getWindow().getInsetsController();
            if (wic != null)
            {
                wic.hide(WindowInsets.Type.systemBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public String[] getLibraries()
    {
        // The native libraries SDL loads, in this order.
        return new String[]{"SDL3", "main"};
    }

    private static void passLocale()
    {
        try
        {
            // Exports only the language code, such as "en" or "de", as LANG for the native side; a
            // failed setenv is ignored.
            Os.setenv("LANG", Locale.getDefault().getLanguage(), true);
        }
        catch (ErrnoException ignored)
        {}
    }

    /// The game's command line: the harness's own when it gives one, else the data, pak, saves
    /// and module paths, the diagnostics switch, shipped mods and the GPU driver arguments.
    @Override
    public String[] getArguments()
    {
        passLocale();
        // A harness's arguments replace the whole command line, and in that case the one-shot
        // recording flag is not used up.
        String[] harness = Harness.arguments(this);
        if (harness != null)
            return harness;
        // Recording comes either from a profile run or from the one-shot flag that restartGameNow
        // sets.
        boolean record = isProfileRun() || GameFiles.recordNextRun(this);
        // A recorded run is requested for one launch only
        if (record && !isProfileRun())
            GameFiles.setRecordNextRun(this, false);
        // Arrays.asList has a fixed size, so it is copied into an ArrayList before the optional
        // arguments are appended.
        List<String> base = Arrays.asList("--data", nativeData().getPath(),
            "--pak", GameFiles.pak(this).getPath(),
            "--saves", GameFiles.savesIn(nativeData()).getPath(),
            "--module", getApplicationInfo().nativeLibraryDir + "/libsmg_game.so",
            "--diagnostics", record ? "1" : "0");
        ArrayList<String> arguments = new ArrayList<>(base);
        File shippedMods = GameFiles.shippedMods(this);
        // The shipped-mods argument is added only when GameFiles returns such a folder.
        if (shippedMods != null)
        {
            arguments.add("--shipped-mods");
            arguments.add(shippedMods.getPath());
        }
        addDriver(arguments);
        return arguments.toArray(new String[0]);
    }

    // GPU driver arguments handed over by the launching intent.
    private void addDriver(List<String> list)
    {
        // The launching intent's list is appended unchanged at the end; restartGameNow reuses the
        // intent, so the list carries over to the next launch.
        ArrayList<String> driver =
            getIntent().getStringArrayListExtra("nebula.gpuDriver");
        if (driver != null)
            list.addAll(driver);
    }

    private static boolean fromController(int source)
    {
        // Each check compares the whole mask because the SOURCE_ constants share class bits with
        // other sources; a plain nonzero test of SOURCE_GAMEPAD would also match a keyboard, which
        // has the same button class bit.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    private static boolean isController(InputDevice device)
    {
        // Virtual devices and failed lookups (a device already gone) don't count, and unlike in
        // fromController a d-pad alone doesn't make a controller.
        if (device == null || device.isVirtual())
            return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static boolean controllerConnected()
    {
        // Scans all current devices on each call; any one gamepad or joystick is enough.
        for (int id : InputDevice.getDeviceIds())
        {
            if (isController(InputDevice.getDevice(id)))
                return true;
        }
        return false;
    }

    /// Tells the native side whether an external alphabetic keyboard and an external mouse
    /// are connected.
    private void reportInputDevices()
    {
        boolean keyboard = false, pointer = false;
        for (int id : InputDevice.getDeviceIds())
        {
            InputDevice device = InputDevice.getDevice(id);
            // Built-in and virtual devices are skipped, so only external hardware counts.
            if (device == null || device.isVirtual() || !device.isExternal())
                continue;
            keyboard |= device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            pointer |= (device.getSources() & InputDevice.SOURCE_MOUSE)
                == InputDevice.SOURCE_MOUSE;
        }
        nativeInputDevices(keyboard, pointer);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!mBrokenLibraries)
        {
            // Visibility and sensor listening follow onStart and onStop, and are skipped entirely
            // when the libraries are broken.
            nativeSetVisible(true);
            listenToPhoneMotion(true);
            padSensors.start();
        }
    }

    @Override
    public void onStop()
    {
        if (!mBrokenLibraries)
        {
            // Undoes onStart in reverse order, with the native side told last.
            listenToPhoneMotion(false);
            padSensors.stop();
            nativeSetVisible(false);
        }
        super.onStop();
    }

    private void listenToPhoneMotion(boolean on)
    {
        // Fetched on first use and kept.
        if (sensors == null)
            sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensors == null)
            return;
        if (!on)
        {
            // One unregister removes this listener from both sensors.
            sensors.unregisterListener(this);
            return;
        }
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Each sensor is registered only if the device has it; without a gyroscope, the
        // accelerometer samples carry zero rates.
        if (accelerometer != null)
            sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        if (gyro != null)
            sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Rotate the readings onto the display's axes. The latest gyroscope reading is kept
        // and sent along with each accelerometer reading.
        Display display = getDisplay();
        // With no display yet, the natural orientation is assumed and the readings are left as
        // they are.
        int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
        float x = event.values[0];
        float y = event.values[1];
        if (rotation == Surface.ROTATION_90)
        {
            // Worked example: a reading (1, 2) becomes (-2, 1) at 90 degrees, (-1, -2) at 180 and
            // (2, -1) at 270; z is never changed.
            x = -y;
            y = event.values[0];
        }
        else if (rotation == Surface.ROTATION_180)
        {
            x = -x;
            y = -y;
        }
        else if (rotation == Surface.ROTATION_270)
        {
            x = y;
            y = -event.values[0];
        }
        float z = event.values[2];
        // Gyroscope readings are only stored; the native side gets them with the next
        // accelerometer sample.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            phoneGyro[0] = x;
            phoneGyro[1] = y;
            phoneGyro[2] = z;
        }
        else
        {
            nativePhoneMotion(x, y, z, phoneGyro[0], phoneGyro[1], phoneGyro[2],
                event.timestamp);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        // Controller input can hide the touch controls before normal dispatch runs; the event is
        // not consumed.
        controllerUsed(event.getSource());
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back leaves the arrangement without saving it.
        if (controls != null && controls.isArranging()
            && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Both the down and the up of Back are consumed, and only the up finishes arranging,
            // throwing away the changes.
            if (event.getAction() == KeyEvent.ACTION_UP)
                controls.finishArranging(false);
            return true;
        }
        controllerUsed(event.getSource());
        return super.dispatchKeyEvent(event);
    }

    // Called from native code; each hands its work to the UI thread.

    public void menuOpened()
    {
        runOnUiThread(() -> menuOpenedNow());
    }

    public void menuContextChanged()
    {
        runOnUiThread(() -> menuContextChangedNow());
    }

    public void arrangeControls()
    {
        runOnUiThread(() -> arrangeControlsNow());
    }

    public void saveArrangedControls()
    {
        runOnUiThread(() -> saveArrangedControlsNow());
    }

    public void resetArrangedControls()
    {
        runOnUiThread(() -> resetArrangedControlsNow());
    }

    public void cancelArrangedControls()
    {
        runOnUiThread(() -> cancelArrangedControlsNow());
    }

    public void resetControlPlaces()
    {
        runOnUiThread(() -> resetControlPlacesNow());
    }

    public void displayRateChanged()
    {
        // The wanted rate is read on the calling thread, before the work moves to the UI thread.
        float hz = nativeWantedFrameRate();
        runOnUiThread(() -> applyDisplayRate(hz));
    }

    public void menuClosed()
    {
        runOnUiThread(() -> menuClosedNow());
    }

    public void inputModeChanged()
    {
        runOnUiThread(() -> applyInputMode());
    }

    public void realWiimoteTaken()
    {
        runOnUiThread(() -> realWiimoteTakenNow());
    }

    public void realWiimoteLetGo()
    {
        runOnUiThread(() -> realWiimoteLetGoNow());
    }

    public void restartGame(int mode)
    {
        runOnUiThread(() -> restartGameNow(mode));
    }

    public void touchSettingsChanged()
    {
        // Indexes 0, 1 and 2 ask the native side for size, opacity and haptics, where any nonzero
        // value turns haptics on. All three are read before posting.
        int size = nativeTouchWanted(0);
        int opacity = nativeTouchWanted(1);
        boolean haptics = nativeTouchWanted(2) != 0;
        runOnUiThread(() -> touchSettingsChangedNow(size, opacity, haptics));
    }

    public void pickFiles(int kind)
    {
        runOnUiThread(() -> pickFilesNow(kind));
    }

    public void saveCopy()
    {
        runOnUiThread(() -> saveCopyNow());
    }

    /**
     * Result codes for nativeCopySaved, where 0 means success.
     */
    private static final int SAVE_EXPORT_FAILED = 2;
    private static final int SAVE_EXPORT_CANCELED = 1;


    /// The game's data folder: the harness's when it sets one, else the app's own.
    private File nativeData()
    {
        // A harness data folder takes priority over the app's own, and a profile run moves the
        // data into a "profiling" subfolder.
        File harness = Harness.data(this);
        if (harness != null)
            return harness;
        return isProfileRun()
            ? new File(GameFiles.data(this), "profiling") : GameFiles.data(this);
    }

    private boolean isProfileRun() {return false;}

    private void cancelArrangedControlsNow()
    {
        if (controls != null && controls.isArranging())
            controls.finishArranging(false);
    }

    private void saveArrangedControlsNow()
    {
        if (controls != null && controls.isArranging())
            controls.finishArranging(true);
    }

    private void arrangeControlsNow()
    {
        // Without the view, arranging ends at once, so the native side still gets its completion
        // call.
        if (controls != null)
            controls.startArranging();
        else
            nativeArrangingDone();
    }

    private void resetArrangedControlsNow()
    {
        // Only acts while arranging, whereas resetControlPlacesNow works at any time.
        if (controls != null && controls.isArranging())
            controls.resetArranged();
    }

    private void resetControlPlacesNow()
    {
        if (controls != null)
            controls.resetPlaces();
    }

    private void menuOpenedNow()
    {
        // Only menuOpen changes and controlsWanted is kept, so closing the menu restores the
        // earlier state.
        menuOpen = true;
        applyControlsVisibility();
    }

    private void menuContextChangedNow()
    {
        if (controls != null)
            controls.syncMenuContext();
    }

    private void menuClosedNow()
    {
        menuOpen = false;
        applyControlsVisibility();
    }

    private void hideControlsForController()
    {
        // Acts only while the controls are wanted, so repeated controller events do nothing
        // further.
        if (controlsWanted)
        {
            controlsWanted = false;
            applyControlsVisibility();
        }
    }

    /**
     * The pointer phase the touch view passes for a new touch.
     */
    private static final int PHASE_DOWN = 0;

    /**
     * Pick kinds from the native side: PICK_MIIS and PICK_SAVE have their own folders, and any
     * other value is treated as mods.
     */
    private static final int PICK_MIIS = 0;
    private static final int PICK_SAVE = 2;
    /**
     * Restart mode that turns recording on for the next launch.
     */
    private static final int RESTART_RECORDED = 2;

    /// Relaunches this activity in a fresh task and kills the current process; a recorded
    /// restart turns recording on for the next run.
    private void restartGameNow(int mode)
    {
        // The launch intent is copied, so its extras, such as the GPU driver list, go to the new
        // instance.
        Intent intent = new Intent(getIntent());
        if (mode == RESTART_RECORDED)
            GameFiles.setRecordNextRun(this, true);
        // NEW_TASK together with CLEAR_TASK replaces the current task; the transition animation is
        // suppressed and the old process is killed right after the new activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void realWiimoteTakenNow()
    {
        // A real remote hides the touch controls in any input mode, not only in auto.
        realWiimote = true;
        hideControlsForController();
    }

    private void realWiimoteLetGoNow()
    {
        realWiimote = false;
        // Letting go recomputes the state from the input mode rather than just showing the
        // controls, so phone mode and connected controllers are still respected.
        applyInputMode();
    }

    /// Copies the exported file into the chosen document and reports the result; a failed
    /// export's document is removed again. Runs off the UI thread.
    private void writeSaveExport(File bytes, Uri destination)
    {
        // result stays 0 only after a full copy.
        int result = 0;
        // Mode "wt" truncates while writing, so a longer existing document keeps no trailing
        // bytes.
        try (InputStream in = new FileInputStream(bytes);
            OutputStream out = getContentResolver().openOutputStream(destination, "wt"))
        {
            if (out == null)
                result = SAVE_EXPORT_FAILED;
            else
            {
                // Copies in 64 KiB chunks until the end of the stream.
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = in.read(buffer)) >= 0)
                    out.write(buffer, 0, read);
            }
        }
        catch (Exception failed)
        {
            Log.e(TAG, "the export could not be written", failed);
            result = SAVE_EXPORT_FAILED;
        }
        if (result != 0)
        {
            try
            {
                // After a failure the chosen document is removed; if that also fails it is only
                // logged, and the result is still reported.
                DocumentsContract.deleteDocument(getContentResolver(), destination);
            }
            catch (Exception noCleanup)
            {
                Log.w(TAG, "the unwritten export could not be removed", noCleanup);
            }
        }
        nativeCopySaved(result);
    }

    private void saveCopyNow()
    {
        // The native side gives the path as UTF-8 bytes; null or empty means there is nothing to
        // export.
        byte[] path = nativeSaveCopyFile();
        File source = path == null || path.length == 0
            ? null : new File(new String(path, StandardCharsets.UTF_8));
        saveCopyFile = source;
        if (source == null || !source.isFile())
        {
            nativeCopySaved(SAVE_EXPORT_FAILED);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The creator is told the document is a zip and suggests the source file's name.
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, saveCopyFile.getName());
        try
        {
            startActivityForResult(intent, SAVE_COPY_REQUEST);
        }
        catch (ActivityNotFoundException none)
        {
            Log.e(TAG, "no document creator", none);
            // Without a document creator the export is reported as failed, not canceled.
            nativeCopySaved(SAVE_EXPORT_FAILED);
        }
    }

    private void touchSettingsChangedNow(int size, int opacity, boolean haptics)
    {
        // Pushes the native side's values into the view; unlike the listener's touchSettings,
        // nothing is written to the preferences here.
        if (controls != null)
            controls.applySettings(size, opacity, haptics);
    }

    /**
     * Native methods; nativeFilesPicked and nativeCopySaved are also called from the worker
     * threads started in onActivityResult.
     */
    public static native void nativeArrangingDone();

    public static native void nativeCopySaved(int result);

    public static native float nativeCornerButtonsFoot();

    /**
     * Each entry is one UTF-8 encoded path; an empty array means nothing was picked or nothing
     * could be copied.
     */
    public static native void nativeFilesPicked(byte[][] paths);

    public static native void nativeInputDevices(boolean keyboard, boolean mouse);

    public static native int nativeInputMode();

    public static native boolean nativeMenuContext();

    public static native void nativePadSensor(int deviceId, int type, long timestamp, float x, float y,
        float z);

    public static native void nativePadSensorDevice(int deviceId, String name, String descriptor,
        int vendorId, int productId, boolean hasAccelerometer, boolean hasGyroscope);

    public static native void nativePadSensorRemoved(int deviceId);

    public static native void nativePanelRate(float hz);

    public static native void nativePhoneMotion(float ax, float ay, float az, float gx, float gy, float gz,
        long timestamp);

    public static native void nativePointer(int phase, int id, float x, float y);

    public static native byte[] nativeSaveCopyFile();

    public static native void nativeSetVisible(boolean visible);

    public static native void nativeSurfaceReturned();

    public static native void nativeSurfaceWithdrawn();

    public static native boolean nativeTitleScreen();

    public static native void nativeTouchControls(int packed, float value, float dz);

    public static native void nativeTouchSettings(int size, int opacity, boolean haptics);

    public static native void nativeTouchSlop(float slop);

    public static native boolean nativeTouchTargetAt(float x, float y);

    public static native int nativeTouchWanted(int which);

    public static native float nativeWantedFrameRate();
}
