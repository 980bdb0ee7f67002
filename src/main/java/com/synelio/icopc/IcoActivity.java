/*
 * Loads a staged native game library before SDL starts, then relays platform events to it through
 * static native methods: resume, memory trim, thermal status, screen recording, display modes,
 * window size and fold posture, and document picker results. The public static helpers take no
 * activity argument and reach the current one through sInstance, which onCreate sets before the
 * base class starts. Watchers are registered in onStart and removed in onStop. Each native call is
 * skipped when the base class's mBrokenLibraries flag is set, and it swallows UnsatisfiedLinkError
 * so an unbound native method can't crash the UI thread. Picker requests carry a generation
 * number, kept in sPickGen and echoed back through nativePickDone.
 */
package com.synelio.icopc;

import android.app.ActivityManager;
import android.app.GameManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;

import com.sytanex.nebulos.api.StagedGameLibrary;
import com.sytanex.nebulos.core.ico.IcoCore;
import com.sytanex.recompsdl.SDLActivity;

import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.WindowMetricsCalculator;

import java.util.Arrays;
import java.util.function.Consumer;

/*
 * Hosts the staged ICO native library and passes display, thermal,
 * window layout and file picker events through to it.
 */
public class IcoActivity extends SDLActivity {
    
    /**
     * Latest created activity. Every static helper copies it into a local once, and returns an
     * error text, null or -1 while it is still null.
     */
    private static IcoActivity sInstance;
    
    /**
     * Looked up by vibrate on its first call that has an activity, then reused.
     */
    private static Vibrator sVibrator;
    
    /**
     * Cached by power() on its first call that has an activity.
     */
    private static PowerManager sPower;
    
    /** When set, pickFile hands this disc back instead of opening a picker. */
    public static volatile String sNebulosDisc;
    
    
    /** Loads the staged main library itself; nothing is left for SDL to load. */
    @Override
    public String[] getLibraries() {
        // A non-null return is an error message. It is rethrown as UnsatisfiedLinkError so the
        // base class treats it as a failed library load.
        String error = StagedGameLibrary.load(this, IcoCore.INSTANCE.getId(), "ico_main", "1", "ICO");
        if (error != null) {
            throw new UnsatisfiedLinkError(error);
        }
        // The empty array leaves SDL nothing more to load.
        return new String[0];
    }
    
    
    /** Returns the local file path of the staged main library. */
    @Override
    public String getMainSharedObject() {
        // Uses the same id and name as getLibraries, so the path names the library that was just
        // loaded.
        return StagedGameLibrary.INSTANCE.file(this, IcoCore.INSTANCE.getId(), "ico_main").getAbsolutePath();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window attributes and sInstance are set before super.onCreate, so static helpers
        // already find the activity during the base class's startup.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // render into the display cutout
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(params);
        sInstance = this;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The catch covers a native method that has no binding yet.
        if (!mBrokenLibraries) {
            try {
                nativeResumed();
            } catch (UnsatisfiedLinkError e) {}
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The order is icon, thermal and recording watch, display watch, then the layout listener.
        // The final sendScreen pushes the current state at once instead of waiting for the first
        // layout callback.
        applyTaskIcon();
        startThermalWatch();
        startDisplayWatch();
        try {
            // The adapter is built once and reused across starts. If it can't be built, for
            // example a LinkageError when the window library is absent, it is reset to null so
            // onStop skips removal and the next onStart tries again.
            if (mLayoutTracker == null) {
                mLayoutTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
            }
            mLayoutTracker.addWindowLayoutInfoListener(this, getMainExecutor(), mLayoutListener);
        } catch (RuntimeException | LinkageError e) {
            mLayoutTracker = null;
        }
        sendScreen();
    }
    
    @Override
    public void onStop() {
        // Mirrors onStart: every watcher is removed before the base class stops.
        stopThermalWatch();
        stopDisplayWatch();
        if (mLayoutTracker != null) {
            try {
                // Drops the subscription of mLayoutListener, the same final instance passed in
                // onStart, so the tracker stops delivering to it. A failure here is ignored and
                // the base onStop still runs.
                mLayoutTracker.removeWindowLayoutInfoListener(mLayoutListener);
            } catch (RuntimeException e) {}
        }
        super.onStop();
    }
    
    @Override
    public void onTrimMemory(int level) {
        if (!mBrokenLibraries) {
            try {
                // The trim level is forwarded unchanged, ahead of the base class's own handling.
                nativeTrimMemory(level);
            } catch (UnsatisfiedLinkError e) {}
        }
        super.onTrimMemory(level);
    }
    
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Density and window size can change with the configuration, so the screen state is sent
        // again.
        sendScreen();
    }
    
    /* request codes of the file picker and file creation intents */

    private static final int PICK_REQUEST = 7181;

    private static final int CREATE_REQUEST = 7182;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Any other request code goes to the base class and never reaches native code.
        if (requestCode != PICK_REQUEST && requestCode != CREATE_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String result = null;
        String refused = null;
        // Only an OK reply with data yields a file or a refusal. A cancelled reply leaves both
        // result and refused null, which the trace below reports as "no file".
        if (resultCode == RESULT_OK && data != null) {
            // Some pickers answer through ClipData instead of getData; only the first clip item is
            // used.
            android.net.Uri uri = data.getData();
            if (uri == null) {
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    uri = clip.getItemAt(0).getUri();
                }
            }
            if (uri != null) {
                result = uri.toString();
            } else {
                refused = "the picker answered without a file";
            }
        }
        if (!mBrokenLibraries) {
            // Example: an OK pick for generation 3 traces "pick 3: onActivityResult resultCode -1
            // (OK), data present, a file".
            pickNote((requestCode == CREATE_REQUEST ? "create " : "pick ") + sPickGen
                    + ": onActivityResult resultCode " + resultCode
                    + (resultCode == RESULT_OK ? " (OK)"
                            : resultCode == RESULT_CANCELED ? " (CANCELED)" : "")
                    + ", data " + (data == null ? "null" : "present")
                    + ", " + (result != null ? "a file"
                            : refused != null ? "no file: " + refused : "no file"));
            try {
                // The reply carries sPickGen, the generation of the most recently started request.
                nativePickDone(sPickGen, result, refused);
            } catch (UnsatisfiedLinkError e) {}
        }
    }
    
    
    /** generation of the pick or create request in flight */
    private static volatile int sPickGen;

    /** Opens a document picker, or hands back the preset disc if there is one. */
    public static String pickFile(int generation) {
        // Returns null once a request is under way, otherwise an error text. The chosen file
        // arrives later through nativePickDone.
        IcoActivity context = sInstance;
        if (context == null) {
            return "no activity";
        }
        String disc = sNebulosDisc;
        // A preset disc is answered on a separate thread rather than inside this call. sPickGen is
        // left untouched on this path.
        if (disc != null) {
            new Thread(() -> {
                try {
                    nativePickDone(generation, disc, null);
                } catch (UnsatisfiedLinkError e) {}
            }, "ico-disc").start();
            return null;
        }
        // Traces the base class's lifecycle flags, which show whether the activity can start a
        // picker right now.
        pickNote("pick " + generation + ": the activity is "
                + (mIsResumedCalled ? "resumed" : "not resumed")
                + (mHasFocus ? ", focused" : ", not focused")
                + ", native state " + mCurrentNativeState);
        try {
            Intent intent = pickIntent(Intent.ACTION_OPEN_DOCUMENT);
            pickNote("pick " + generation + ": OPEN_DOCUMENT goes to "
                    + resolved(context, intent));
            // The generation is stored just before the picker starts, so onActivityResult reports
            // it with the reply.
            sPickGen = generation;
            /* the reply lands in the onActivityResult override above */
            context.startActivityForResult(intent, PICK_REQUEST);
            return null;
        } catch (ActivityNotFoundException missing) {
            /* fall back to GET_CONTENT when nothing handles OPEN_DOCUMENT */
            String noDocument = missing.toString();
            pickNote("pick " + generation + ": no app for OPEN_DOCUMENT (" + noDocument
                    + "); trying GET_CONTENT");
            try {
                Intent intent = pickIntent(Intent.ACTION_GET_CONTENT);
                pickNote("pick " + generation + ": GET_CONTENT goes to "
                        + resolved(context, intent));
                sPickGen = generation;
                context.startActivityForResult(intent, PICK_REQUEST);
                return null;
            } catch (ActivityNotFoundException nothing) {
                // Example: "no app for OPEN_DOCUMENT (...) nor GET_CONTENT (...)", each part
                // holding the exception's toString.
                return "no app for OPEN_DOCUMENT (" + noDocument
                        + ") nor GET_CONTENT (" + nothing.toString() + ")";
            } catch (RuntimeException e) {
                return e.toString();
            }
        } catch (RuntimeException e) {
            return e.toString();
        }
    }
    
    
    /** Opens a document creation dialog for a file of the given name and type. */
    public static String createFile(int generation, String name, String type) {
        IcoActivity context = sInstance;
        if (context == null) {
            return "no activity";
        }
        try {
            // type is a MIME type and name is the suggested title. The reply comes back under
            // CREATE_REQUEST and is traced with the prefix "create".
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            pickNote("create " + generation + ": CREATE_DOCUMENT goes to "
                    + resolved(context, intent));
            sPickGen = generation;
            context.startActivityForResult(intent, CREATE_REQUEST);
            return null;
        } catch (ActivityNotFoundException missing) {
            return "no app for CREATE_DOCUMENT (" + missing.toString() + ")";
        } catch (RuntimeException e) {
            return e.toString();
        }
    }
    
    
    /** an intent for any openable file */
    private static Intent pickIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    /** the activity a picker request is handed to, for the trace */
    private static String resolved(Context context, Intent intent) {
        try {
            // Used only for the trace. A null target shows as "no app".
            android.content.ComponentName target = intent.resolveActivity(context.getPackageManager());
            return target != null ? target.flattenToShortString() : "no app";
        } catch (RuntimeException e) {
            return "unknown (" + e.toString() + ")";
        }
    }

    /** Passes one line of trace to the native side. */
    private static void pickNote(String message) {
        // Tracing never fails its caller, even before the native library is bound.
        try {
            nativePickNote(message);
        } catch (UnsatisfiedLinkError e) {}
    }

    /** the PowerManager, looked up once */
    private static PowerManager power() {
        // With no activity yet this returns null, which callers report as NaN or -1.
        if (sPower == null && sInstance != null) {
            sPower = (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
        }
        return sPower;
    }
    
    /**
     * Last mode array handed to native code. sendDisplay compares against it to suppress repeats,
     * and startDisplayWatch resets it.
     */
    private float[] mDisplaySent;
    /**
     * Stored as Object and cast back on removal; null means the listener is not registered.
     */
    private Object mDisplayListener;
    /**
     * Stored as Object like mDisplayListener; null means the thermal listener is not registered.
     */
    private Object mThermalListener;
    /**
     * One final instance, so the listener removed in onStop is the one added in onStart. Each
     * layout is stored, then the screen state is resent.
     */
    private final androidx.core.util.Consumer<WindowLayoutInfo> mLayoutListener =
            new androidx.core.util.Consumer<WindowLayoutInfo>() {
        @Override
        public void accept(WindowLayoutInfo info) {
            mLayoutInfo = info;
            sendScreen();
        }
    };
    private WindowInfoTrackerCallbackAdapter mLayoutTracker;
    /**
     * Stays null until the first layout callback; sendScreen then sends no fold data.
     */
    private WindowLayoutInfo mLayoutInfo;
    /**
     * Static, so it outlives a recreated activity; onStart applies it again.
     */
    private static Bitmap sTaskIcon;
    /**
     * Screen recording callback, registered only from API 35; null when absent.
     */
    private Object mRecordingCallback;
    
    
    /** the display name of a content URI, or null */
    public static String displayName(String uri) {
        Context context = sInstance;
        if (context == null) {
            return null;
        }
        try {
            // Only DISPLAY_NAME is requested, so it is column 0. An empty cursor gives null, and
            // so does any exception, such as a malformed URI or a denied permission.
            try (Cursor cursor = context.getContentResolver().query(
                    android.net.Uri.parse(uri),
                    new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                    null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    
    /** Opens a content URI and detaches its file descriptor so that the
     *  native code owns it; -1 on failure.
     */
     public static int openFd(String uri, String mode) {
        Context context = sInstance;
        if (context == null) {
            pickNote("open " + mode + " failed: no activity");
            return -1;
        }
        try {
            // mode is passed unchanged to openFileDescriptor, as in "r" or "w".
            android.os.ParcelFileDescriptor descriptor =
                    context.getContentResolver().openFileDescriptor(
                            android.net.Uri.parse(uri), mode);
            if (descriptor == null) {
                pickNote("open " + mode + " failed: no descriptor");
                return -1;
            }
            // After detachFd the descriptor object no longer owns the number, so closing it is up
            // to the native side.
            return descriptor.detachFd();
        } catch (Exception e) {
            // Only the exception's class name goes to the trace.
            pickNote("open " + mode + " failed: "
                    + e.getClass().getSimpleName());
            return -1;
        }
    }
    
    
    /** A non-positive duration or strength cancels the vibration. */
    public static void vibrate(int millis, int strength) {
        try {
            if (sVibrator == null && sInstance != null) {
                sVibrator = (Vibrator) sInstance.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (sVibrator == null || !sVibrator.hasVibrator()) {
                return;
            }
            // Example: vibrate(0, 200) or vibrate(40, 0) cancels any running vibration.
            if (strength <= 0 || millis <= 0) {
                sVibrator.cancel();
            } else {
                // Amplitude is capped at 255, the highest a one-shot effect accepts. Example:
                // vibrate(40, 300) runs 40 ms at 255.
                sVibrator.vibrate(VibrationEffect.createOneShot(millis,
                        Math.min(strength, 255)));
            }
        } catch (RuntimeException e) {}
    }
    
    
    /** The current mode's width, height and refresh rate, followed by the
     * same three values for every supported mode.
     */
     public static float[] displayModes() {
        Context context = sInstance;
        if (context == null) {
            return null;
        }
        try {
            android.view.Display display = context.getDisplay();
            if (display == null) {
                return null;
            }
            android.view.Display.Mode active = display.getMode();
            android.view.Display.Mode[] modes = display.getSupportedModes();
            if (active == null || modes == null) {
                return null;
            }
            // Example with two supported modes, nine floats: width, height and rate of the current
            // mode, then width, height and rate of mode 0 and of mode 1.
            float[] out = new float[3 + 3 * modes.length];
            out[0] = active.getPhysicalWidth();
            out[1] = active.getPhysicalHeight();
            // The leading rate comes from the display, not from the active mode object.
            out[2] = display.getRefreshRate();
            for (int i = 0; i < modes.length; i++) {
                out[3 + i * 3] = modes[i].getPhysicalWidth();
                out[4 + i * 3] = modes[i].getPhysicalHeight();
                out[5 + i * 3] = modes[i].getRefreshRate();
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        } catch (LinkageError e) {
            // Covers platforms where getDisplay or the Mode methods are missing.
            return null;
        }
    }
    
    
    /** The game mode; -1 before API 31, -2 when it can't be read. */
    public static int gameMode() {
        // GameManager exists only from API 31.
        if (Build.VERSION.SDK_INT < 31) {
            return -1;
        }
        try {
            Context context = sInstance;
            if (context != null) {
                GameManager manager =
                        (GameManager) context.getSystemService(Context.GAME_SERVICE);
                if (manager != null) {
                    return manager.getGameMode();
                }
            }
        } catch (RuntimeException | LinkageError e) {}
        // Also reached when there is no activity or no manager.
        return -2;
    }
    
    public static String exitRecords(String directory, long stamp, int sdk, int invisible, int living) {
        IcoActivity context = sInstance;
        if (context == null) {
            // Same tab-separated key and value lines, one per line, holding only the SDK level and
            // the reason.
            return "sdk\t" + Build.VERSION.SDK_INT + "\nwhy\tno activity\n";
        }
        return ExitRecords.read(context, directory, stamp, sdk, invisible, living);
    }

    /** Sends the refresh rate when the display modes have changed. */
    private void sendDisplay() {
        float[] modes = displayModes();
        // Nothing is sent when the modes can't be read, the libraries are broken, or the array
        // equals the last one sent.
        if (modes == null || mBrokenLibraries || Arrays.equals(modes, mDisplaySent)) {
            return;
        }
        mDisplaySent = modes;
        try {
            // Sends the leading rate and a hash of the whole array, which tags the mode list as
            // well as the current rate.
            nativeDisplayRate(modes[2], Arrays.hashCode(modes));
        } catch (UnsatisfiedLinkError e) {}
    }
    
    /** Sends density, the first folding feature and the window size. */
    private void sendScreen() {
        if (mBrokenLibraries) {
            return;
        }
        // Density in dots per inch, taken from the current configuration.
        int density = getResources().getConfiguration().densityDpi;
        android.graphics.Rect hinge = new android.graphics.Rect();
        android.graphics.Rect window = new android.graphics.Rect();
        // If the metrics can't be computed, the empty rect sends a 0 by 0 window.
        try {
            window = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this).getBounds();
        } catch (RuntimeException e) {}
        int fold = 0;
        int half = 0;
        int wide = 0;
        WindowLayoutInfo layout = mLayoutInfo;
        if (layout != null) {
            // Only the first FoldingFeature counts; the loop stops after it. Without a layout or a
            // matching item, every flag stays 0 and the hinge stays an empty rect.
            for (Object feature : layout.getDisplayFeatures()) {
                if (!(feature instanceof FoldingFeature)) {
                    continue;
                }
                FoldingFeature item = (FoldingFeature) feature;
                FoldingFeature.State posture = item.getState();
                // Posture codes: FLAT sends 1, HALF_OPENED sends 2, anything else 0. wide is 1
                // only for full occlusion, and fold is 1 only when the feature separates the
                // window. Example: a half-opened separating fold sends half 2 and fold 1.
                half = posture == FoldingFeature.State.FLAT ? 1
                        : posture == FoldingFeature.State.HALF_OPENED ? 2 : 0;
                                wide = item.getOcclusionType() == FoldingFeature.OcclusionType.FULL ? 1 : 0;
                                fold = item.isSeparating() ? 1 : 0;
                hinge = item.getBounds();
                break;
            }
        }
        try {
            // The hinge rect is in window coordinates, as FoldingFeature reports it.
            nativeScreen(density, half, wide, fold, hinge.left, hinge.top, hinge.right, hinge.bottom,
                    window.width(), window.height());
        } catch (UnsatisfiedLinkError e) {}
    }
    
    private void pushThermalStatus(int status) {
        // Skipped when the libraries failed to load; an unbound method is ignored.
        if (!mBrokenLibraries) {
            try {
                nativeThermalStatus(status);
            } catch (UnsatisfiedLinkError e) {}
        }
    }

    /** Watches thermal status and, from API 35, screen recording. */
    private void startThermalWatch() {
        // Registers at most once. Statuses arrive on the main executor and go straight to native
        // code.
        if (mThermalListener == null) {
            try {
                PowerManager power = power();
                if (power != null) {
                    PowerManager.OnThermalStatusChangedListener cb = status -> pushThermalStatus(status);
                    power.addThermalStatusListener(getMainExecutor(), cb);
                    mThermalListener = cb;
                }
            } catch (RuntimeException | LinkageError e) {
                mThermalListener = null;
            }
        }
        // The call returns the current recording state, which is pushed at once because the
        // callback reports only later changes.
        if (Build.VERSION.SDK_INT >= 35 && mRecordingCallback == null) {
            try {
                Consumer<Integer> cb = state -> pushScreenRecording(state);
                int state = getWindowManager().addScreenRecordingCallback(getMainExecutor(), cb);
                mRecordingCallback = cb;
                pushScreenRecording(state);
            } catch (RuntimeException | LinkageError e) {
                mRecordingCallback = null;
            }
        }
    }

    private void stopThermalWatch() {
        // The field is cleared even if removal failed, so the next start registers afresh.
        if (mThermalListener != null) {
            try {
                PowerManager power = power();
                if (power != null) {
                    power.removeThermalStatusListener(
                            (PowerManager.OnThermalStatusChangedListener) mThermalListener);
                }
            } catch (RuntimeException | LinkageError e) {}
            mThermalListener = null;
        }
        // Same rule for the recording callback: it is removed and cleared whatever removal does.
        if (Build.VERSION.SDK_INT >= 35 && mRecordingCallback != null) {
            try {
                getWindowManager().removeScreenRecordingCallback((Consumer) mRecordingCallback);
            } catch (RuntimeException | LinkageError e) {}
            mRecordingCallback = null;
        }
    }

    private void pushScreenRecording(int state) {
        if (!mBrokenLibraries) {
            try {
                nativeScreenRecording(state);
            } catch (UnsatisfiedLinkError e) {}
        }
    }

    private void startDisplayWatch() {
        // An existing registration returns early without resending the rate.
        if (mDisplayListener != null) {
            return;
        }
        try {
            android.hardware.display.DisplayManager manager =
                    (android.hardware.display.DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (manager != null) {
                android.hardware.display.DisplayManager.DisplayListener cb =
                        new android.hardware.display.DisplayManager.DisplayListener() {
                    @Override public void onDisplayAdded(int id) {}
                    @Override public void onDisplayRemoved(int id) {}
                    @Override public void onDisplayChanged(int id) {
                        sendDisplay();
                    }
                };
                // The main looper's handler runs sendDisplay on the main thread, like the other
                // watchers.
                manager.registerDisplayListener(cb,
                        new android.os.Handler(android.os.Looper.getMainLooper()));
                mDisplayListener = cb;
            }
        } catch (RuntimeException | LinkageError e) {
            mDisplayListener = null;
        }
        // Clearing the last-sent array makes the next sendDisplay send even an unchanged mode
        // list, so each start delivers the current rate. This also happens when registration
        // failed.
        mDisplaySent = null;
        sendDisplay();
    }

    /**
     * Nothing to do when no listener is registered.
     */
    private void stopDisplayWatch() {
        if (mDisplayListener == null) {
            return;
        }
        try {
            android.hardware.display.DisplayManager manager =
                    (android.hardware.display.DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (manager != null) {
                manager.unregisterDisplayListener(
                        (android.hardware.display.DisplayManager.DisplayListener) mDisplayListener);
            }
        } catch (RuntimeException | LinkageError e) {}
        mDisplayListener = null;
    }
    
    public static float thermalHeadroom() {
        try {
            PowerManager power = power();
            // Forecast 0 seconds asks for the current headroom. NaN also means the service is
            // unavailable.
            return power != null ? power.getThermalHeadroom(0) : Float.NaN;
        } catch (RuntimeException e) {
            return Float.NaN;
        }
    }

    public static int thermalStatus() {
        try {
            PowerManager power = power();
            // -1 means unknown, because platform thermal statuses start at 0.
            return power != null ? power.getCurrentThermalStatus() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
    
    private void applyTaskIcon() {
        // Reads the static icon. It is called from onStart and from setTaskIcon on the UI thread.
        Bitmap icon = sTaskIcon;
        if (icon != null) {
            try {
                setTaskDescription(
                        new ActivityManager.TaskDescription("ICO", icon));
            } catch (RuntimeException e) {}
        }
    }
    
    
    /** Decodes a PNG with alpha and shows it as the task icon. */
    public static String setTaskIcon(String png) {
        IcoActivity activity = sInstance;
        if (activity == null) {
            return "no activity";
        }
        // ARGB_8888 gives the decoded bitmap room for an alpha channel.
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // png is a file path. The decode returns null for a missing or unreadable file.
        Bitmap icon = android.graphics.BitmapFactory.decodeFile(png, options);
        if (icon == null) {
            return "the PNG could not be decoded";
        }
        // A rejected image leaves the current sTaskIcon in place.
        if (!icon.hasAlpha()) {
            return "the PNG decoded without an alpha channel";
        }
        sTaskIcon = icon;
        // The icon is applied later on the UI thread. null is returned before that happens.
        activity.runOnUiThread(() -> activity.applyTaskIcon());
        return null;
    }
    
    public static String shareReport(String title, String[] names) {
        // Returns the same error text for every call, whatever the title and names.
        return "not a release candidate build";
    }

    public static String processStateSummary(byte[] labels) {
        Context context = sInstance;
        if (context == null) {
            return "no activity";
        }
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return "no ActivityManager";
            }
            // The system keeps these bytes for this process and later reports them in its exit
            // information. null means success.
            activityManager.setProcessStateSummary(labels);
            return null;
        } catch (RuntimeException e) {
            return "setProcessStateSummary: " + e;
        }
    }

    /** entry points into the native game library */
    private static native void nativeResumed();
    private static native void nativeThermalStatus(int status);
    private static native void nativePickNote(String note);
    private static native void nativePickDone(int generation, String uri, String refused);
    private static native void nativeTrimMemory(int level);
    /**
     * fingerprint is the array hash computed in sendDisplay.
     */
    private static native void nativeDisplayRate(float hertz, int fingerprint);
    private static native void nativeScreenRecording(int state);
    /**
     * sendScreen passes half as posture and fold as flagged, in this order.
     */
    private static native void nativeScreen(int density, int posture, int wide,
                                            int flagged, int left, int top,
                                            int right, int bottom, int sizeWidth, int sizeHeight);
}
