/*
 * Adapts the running Spirit Tracks recomp to the host's session interface. Pad buttons and axes
 * become native pad and input calls. The menu option cycles the shown screen, and the two toggles
 * switch the corner map and HD text. Saves and loads go through numbered slot files in the data
 * directory, and await polls the native result for each request. The screen mode, the stick and
 * blow arrays and the swap latch are shared state, reset by releaseAll on pause and close, and
 * nearly every native call ignores UnsatisfiedLinkError.
 */
package com.sytanex.nebulos.core.st;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.sytanex.nebulos.api.OptionCycleSupport;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.SecondToggleOptionSupport;
import com.sytanex.nebulos.api.ToggleOptionSupport;
import com.sytanex.nebulos.api.menu.CoreSessionBase;
import com.sytanex.recompsdl.RecompPad;
import com.sytaza.st.StInput;

import java.io.File;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import unnamed.PadCodes;

/**
 * Nebulos CoreSession adapter for the Spirit Tracks recomp.
 */
public final class StSession extends CoreSessionBase
        implements OptionCycleSupport, ToggleOptionSupport, SecondToggleOptionSupport {
    @Deprecated
    public static final String HD_TEXT = "hd_text";
    @Deprecated
    public static final String MAP = "corner_map";
    @Deprecated
    public static final int SCREEN_BOTH = 2;
    @Deprecated
    public static final int SCREEN_TOP = 1;
    @Deprecated
    public static final int SCREEN_TOUCH = 0;
    @Deprecated
    public static final long STATE_TIMEOUT_MS = 8000L;
    @Deprecated
    public static final String TAG = "StSession";

    private static final Companion Companion = new Companion();

    /**
     * Last clamped deflection per stick direction, indexed up 0, down 1, left 2, right 3; the two
     * entries of each axis are subtracted to form that axis.
     */
    private final float[] stick;

    /**
     * Whether each blow source is active: index 0 is the L2 trigger, index 1 the R3 button.
     */
    private final boolean[] blow;

    private final String optionLabel;

    private final String toggleLabel;

    private final String secondToggleLabel;

    private final Activity activity;

    /**
     * Main-thread handler on which close schedules the delayed finish and process kill.
     */
    private final Handler main;

    /**
     * Private store named st holding the corner_map and hd_text flags read by placeMap,
     * applySettings and the toggles.
     */
    private final SharedPreferences prefs;

    /** 0 = touch screen, 1 = top screen, 2 = both screens. */
    private int screen;

    /**
     * Edge latch for R2 so a held trigger swaps only once; releaseAll clears it.
     */
    private boolean swapHeld;

    public StSession(Activity activity, Context context, String str) {
        super(context, "st", str);
        this.activity = activity;
        this.main = new Handler(Looper.getMainLooper());
        this.prefs = this.activity.getSharedPreferences("st", Context.MODE_PRIVATE);
        this.stick = new float[4];
        this.blow = new boolean[2];
        this.optionLabel = "Screen";
        this.toggleLabel = "Corner Map";
        this.secondToggleLabel = "HD Text";
    }

    /**
     * Records one source and sends the OR of both, so releasing L2 while R3 is still held keeps
     * the mic sample on.
     */
    private final void blow(int i, boolean z) {
        boolean[] states = this.blow;
        states[i] = z;
        StInput.nativeSetMicSample(states[0] || states[1]);
    }

    /**
     * Runs the action and ignores UnsatisfiedLinkError, the same guard the other methods write
     * inline.
     */
    private final void call(Function0 action) {
        try {
            action.invoke();
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    private final File getData() {
        return StFiles.INSTANCE.dataDir(this.activity);
    }

    /**
     * Clamps a host slot into 0..11 and shifts it to the native 1-based numbering: 0 becomes 1, 11
     * becomes 12, and -3 or 20 become 1 or 12.
     */
    private final int nativeSlot(int i) {
        return RangesKt.coerceIn(i, 0, 11) + 1;
    }

    private final File portFile(int i, String str) {
        // Zero-padded name: host slot 4 gives native slot 5 and "states/slot-05.state" under the
        // data directory, the file both sides exchange.
        String format = String.format("states/slot-%02d.%s", Arrays.copyOf(new Object[]{Integer.valueOf(nativeSlot(i)), str}, 2));
        return new File(getData(), format);
    }

    private final void showScreen(int i) {
        // Stored before the native call, so placeMap sees the new mode even if that call fails.
        this.screen = i;
        try {
            StInput.nativeShowScreen(i);
        } catch (UnsatisfiedLinkError unused) {
        }
        placeMap();
    }

    /**
     * Toggles between touch (0) and top (1); from both (2) it goes to top, since only mode 1 maps
     * to 0.
     */
    private final void swap() {
        int i = this.screen;
        int i2 = 1;
        if (i == 1) {
            i2 = 0;
        }
        showScreen(i2);
    }

    /** Applies the shared settings to the running game. Safe to call more than once. */
    public final void applySettings() {
        try {
            // Re-sends stick mode, the current screen and the stored HD text flag, then re-places
            // the map, so the native side matches the session's stored choices.
            StInput.nativeSetStickMode(true);
            StInput.nativeShowScreen(this.screen);
            StInput.nativeSetHdText(this.prefs.getBoolean(HD_TEXT, false));
            placeMap();
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    /**
     * Pauses the game, then finishes the activity after 400 ms and kills the process after 700 ms.
     */
    @Override
    public void close() {
        // Releases inputs first so no button stays pressed in the game while the activity winds
        // down.
        releaseAll();
        try {
            StInput.nativeSetMenuPause(true);
        } catch (UnsatisfiedLinkError unused) {
        }
        // The finish is skipped if the activity is already finishing; the kill at 700 ms is posted
        // regardless.
        this.main.postDelayed(() -> {
            if (!this.activity.isFinishing()) {
                this.activity.finishAndRemoveTask();
            }
        }, 400L);
        this.main.postDelayed(() -> Process.killProcess(Process.myPid()), 700L);
    }

    @Override
    public boolean cycleOption() {
        // Forward cycle: 0 to 1 to 2 and back to 0.
        showScreen((this.screen + 1) % 3);
        return true;
    }

    @Override
    public boolean cycleOptionBack() {
        // Adding 2 modulo 3 steps back without a negative remainder: 0 goes to 2, 2 to 1, 1 to 0.
        showScreen((this.screen + 2) % 3);
        return true;
    }

    @Override
    public boolean getOptionAvailable() {
        return OptionCycleSupport.super.getOptionAvailable();
    }

    @Override
    public String getOptionLabel() {
        return this.optionLabel;
    }

    @Override
    public boolean getSecondToggleAvailable() {
        return SecondToggleOptionSupport.super.getSecondToggleAvailable();
    }

    @Override
    public String getSecondToggleLabel() {
        return this.secondToggleLabel;
    }

    @Override
    public boolean getToggleAvailable() {
        return ToggleOptionSupport.super.getToggleAvailable();
    }

    @Override
    public String getToggleLabel() {
        return this.toggleLabel;
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        try {
            // Triggers and stick halves arrive as magnitudes; values outside 0..1 are clamped.
            float clamped = RangesKt.coerceIn(value, 0.0f, 1.0f);
            switch (pad) {
                case L2:
                    // L2 counts as blowing past half travel.
                    blow(0, clamped > 0.5f);
                    break;
                case LS_LEFT:
                case LS_RIGHT:
                    // Both directions are kept apart and combined into one signed axis.
                    stick[pad == Pad.LS_LEFT ? 2 : 3] = clamped;
                    // Right minus left, scaled to 16 bits on axis 0: full right gives 32767, full
                    // left -32767, both fully held cancel to 0.
                    RecompPad.nativeAxis(0, RangesKt.coerceIn((int) ((RangesKt.coerceIn(stick[3], 0.0f, 1.0f) - RangesKt.coerceIn(stick[2], 0.0f, 1.0f)) * 32767.0f), -32768, 32767));
                    break;
                case LS_UP:
                case LS_DOWN:
                    // Up is subtracted from down, so pushing up gives a negative value on axis 1.
                    stick[pad == Pad.LS_UP ? 0 : 1] = clamped;
                    RecompPad.nativeAxis(1, RangesKt.coerceIn((int) ((RangesKt.coerceIn(stick[1], 0.0f, 1.0f) - RangesKt.coerceIn(stick[0], 0.0f, 1.0f)) * 32767.0f), -32768, 32767));
                    break;
                case R2:
                    boolean ddd = clamped > 0.5f;

                    // Swap only on the press, not while the trigger stays held.
                    if (ddd && !swapHeld)
                        swap();
                    // Updated on every event, so the next swap needs the trigger to drop to half
                    // travel or below first.
                    swapHeld = ddd;
                    break;
                default:
                    break;
            }
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public void injectButton(Pad pad, boolean z) {
        try {
            switch (pad) {
                // L3 swaps on press only; its release is ignored.
                case L3:
                    if (z) {
                        swap();
                        return;
                    }
                    return;
                case R3:
                    blow(1, z);
                    return;
                default:
                    // Other pads go through the shared code table; pads without a code are
                    // dropped.
                    Number code = PadCodes.codeOf(pad);
                    if (code != null) {
                        RecompPad.nativeButton(code.intValue(), z);
                        return;
                    }
                    return;
            }
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public String optionValue() {
        // Any value other than 1 or 2 reads as Touch, matching mode 0.
        int i = this.screen;
        if (i == 1) return "Top";
        if (i == 2) return "Both";
        return "Touch";

    }

    @Override
    public void pause() {
        // Releases held inputs before the native menu pause, so after resume the pad starts
        // neutral.
        releaseAll();
        try {
            StInput.nativeSetMenuPause(true);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    /** Places the minimap in the bottom-left corner unless both screens are shown. */
    public final void placeMap() {
        try {
            Window window = this.activity.getWindow();
            View decorView = window.getDecorView();
            // Before layout the height is 0, which hides the map; showScreen, toggle and
            // applySettings each call placeMap again.
            int height = decorView.getHeight();
            decorView.getWidth();
            // A zero rectangle hides the map when the option is off, when both screens are shown,
            // or when the view has no height yet.
            if (!prefs.getBoolean("corner_map", false) || this.screen == 2 || height <= 0) {
                StInput.nativeSetMap(0, 0, 0, 0);
                return;
            }
            // A quarter of the height, 4:3 wide, with a 1/60 margin: a 1080-pixel height passes
            // 18, 792 (1080-270-18), 360, 270.
            int i = height / 4;
            int i2 = height / 60;
            StInput.nativeSetMap(i2, height - i - i2, (i * 4) / 3, i);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public boolean readState(int i, File file) {
        try {
            // The host's file is copied into the native slot file first, because the native load
            // reads that slot.
            File portFile = portFile(i, "state");
            File parentFile = portFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            FilesKt.copyTo(file, portFile, true, 8192);
            // Clearing the result before the request lets await tell this load's outcome from a
            // stale one.
            StInput.nativeClearStateResult();
            StInput.nativeLoadState(nativeSlot(i));
            return await();
        } catch (Throwable th) {
            Log.e(TAG, "load state failed", th);
            return false;
        }
    }

    public final void releaseAll() {
        // Local state is reset too, so a later axis or blow event does not combine with stale
        // values.
        ArraysKt.fill(this.stick, 0f, 0, this.stick.length);
        ArraysKt.fill(this.blow, false, 0, this.blow.length);
        this.swapHeld = false;

        try {
            RecompPad.nativeReleaseAll();
            StInput.nativeSetMicSample(false);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public void resume() {
        try {
            StInput.nativeSetMenuPause(false);
        } catch (UnsatisfiedLinkError unused) {
        }
    }

    @Override
    public boolean secondToggle() {
        // Flips the stored value, saves it with apply, then sends it to the game; the preference
        // is saved even if the native call fails.
        boolean secondToggleValue = !secondToggleValue();
        this.prefs.edit().putBoolean("hd_text", secondToggleValue).apply();
        try {
            StInput.nativeSetHdText(secondToggleValue);
        } catch (UnsatisfiedLinkError unused) {
        }
        return true;
    }

    @Override
    public boolean secondToggleValue() {
        return this.prefs.getBoolean("hd_text", false);
    }

    @Override
    public boolean toggle() {
        // Writes the flipped flag, then placeMap reads it back from prefs.
        this.prefs.edit().putBoolean("corner_map", !toggleValue()).apply();
        placeMap();
        return true;
    }

    @Override
    public boolean toggleValue() {
        return this.prefs.getBoolean("corner_map", false);
    }

    @Override
    public boolean writeState(int i, File file) {
        try {
            // The native side writes the slot file first; nothing is copied unless await reports
            // success.
            StInput.nativeClearStateResult();
            StInput.nativeSaveState(nativeSlot(i));
            if (!await()) {
                return false;
            }
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // Copies to a .part file and then renames it, so the destination is replaced only by a
            // complete copy; the result is the rename's outcome.
            File file2 = new File(file.getPath() + ".part");
            File portFile = portFile(i, "state");
            FilesKt.copyTo(portFile, file2, true, 8192);
            boolean renameTo = file2.renameTo(file);
            File portFile2 = portFile(i, "png");
            // The thumbnail is copied only after a successful rename, and only if the native side
            // wrote the png.
            if (renameTo && portFile2.isFile()) {
                FilesKt.copyTo(portFile2, thumbnailPath(i), true, 8192);
            }
            return renameTo;
        } catch (Throwable th) {
            Log.e(TAG, "save state failed", th);
            return false;
        }
    }

    /** Polls the native state result until it is set or the timeout passes; true on success. */
    private boolean await() throws InterruptedException {
        // Checks every 30 ms for up to 8 s on the calling thread: positive means success, negative
        // failure, zero still pending; a timeout returns false.
        long deadline = SystemClock.uptimeMillis() + STATE_TIMEOUT_MS;

        while (SystemClock.uptimeMillis() < deadline) {
            int nativeStateResult = StInput.nativeStateResult();
            if (nativeStateResult != 0) return nativeStateResult > 0;
            Thread.sleep(30L);
        }
        return false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
