/*
 * Runs one game session by turning pad buttons and analog axes into calls on the PhInput and
 * RecompPad native bridges, and keeps the screen layout and two toggles (corner map, HD text) in a
 * private "ph" preferences file. Every screen change goes through showScreen, which also re-places
 * the map inset. Save and load clear the native result, trigger the operation, then poll await
 * before copying files in or out of the native slot path. pause and close release all held inputs
 * first, and close then finishes the activity and kills the process on delayed main-thread posts.
 * Native calls swallow UnsatisfiedLinkError, so without the native library they do nothing.
 */
package com.sytanex.nebulos.core.ph;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.sytanex.nebulos.api.OptionCycleSupport;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.SecondToggleOptionSupport;
import com.sytanex.nebulos.api.ToggleOptionSupport;
import com.sytanex.nebulos.api.menu.CoreSessionBase;
import com.sytanex.recompsdl.RecompPad;
import com.lorlebex.ph.PhInput;

import java.io.File;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import unnamed.PadCodes;

public final class PhSession extends CoreSessionBase
        implements OptionCycleSupport, ToggleOptionSupport, SecondToggleOptionSupport {

    /**
     * Polling budget for await; a save or load that reports nothing within 8 seconds counts as
     * failed.
     */
    @Deprecated
    public static final long STATE_TIMEOUT_MS = 8_000L;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;

    /**
     * Magnitudes of LS_UP, LS_DOWN, LS_LEFT and LS_RIGHT at indexes 0 to 3, each clamped to 0..1,
     * kept so each axis can be rebuilt from its two opposing halves.
     */
    private final float[] stick = new float[4];
    /**
     * Held d-pad directions, indexed by ordinal offset from DPAD_UP; the stick math reads 0 as up,
     * 1 as down, 2 as left and 3 as right, which requires those four Pad constants to be declared
     * in that order.
     */
    private final boolean[] dpad = new boolean[4];

    /**
     * One of SCREEN_TOUCH, SCREEN_TOP or SCREEN_BOTH; it starts at 0 (Touch) and changes only
     * through showScreen.
     */
    private int screen;
    /**
     * Last R2 state seen, so that one trigger press swaps screens only once.
     */
    private boolean swapHeld;

    public PhSession(Activity activity, Context engineContext, String romPath) {
        super(engineContext, "ph", romPath);
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("ph", Context.MODE_PRIVATE);
    }

    public final void applySettings() {
        try {
            // One try covers all four steps, so a link error on an earlier call skips the later
            // ones.
            PhInput.nativeSetStickMode(true);
            PhInput.nativeShowScreen(screen);
            PhInput.nativeSetHdText(prefs.getBoolean(HD_TEXT, false));
            placeMap();
        } catch (UnsatisfiedLinkError e) {}
    }

    @Deprecated
    public static final int SCREEN_TOUCH = 0;
    @Deprecated
    public static final int SCREEN_TOP = 1;
    @Deprecated
    public static final int SCREEN_BOTH = 2;

    @Deprecated
    public static final String TAG = "PhSession";
    @Deprecated
    public static final String HD_TEXT = "hd_text";
    @Deprecated
    public static final String MAP = "corner_map";

    @Override public String getOptionLabel() { return "Screen"; }

    @Override
    public String optionValue() {
        // Any value outside the three constants shows as "Touch".
        switch (screen) {
            case SCREEN_TOP: return "Top";
            case SCREEN_BOTH: return "Both";
            case SCREEN_TOUCH:
            default: return "Touch";
        }
    }

    /**
     * Forward steps Touch, Top, Both, Touch; going back adds 2 rather than subtracting 1, which
     * keeps the modulo non-negative (0 + 2 = 2, so Touch goes back to Both).
     */
    @Override public boolean cycleOption() { showScreen((screen + 1) % 3); return true; }
    @Override public boolean cycleOptionBack() { showScreen((screen + 2) % 3); return true; }

    @Override public String getToggleLabel() { return "Corner Map"; }
    @Override public boolean toggleValue() { return prefs.getBoolean(MAP, false); }
    @Override public boolean toggle() {
        // apply updates the in-memory value at once, so the placeMap call below already reads the
        // flipped flag.
        prefs.edit().putBoolean(MAP, !toggleValue()).apply();
        placeMap();
        return true;
    }

    @Override public String getSecondToggleLabel() { return "HD Text"; }
    @Override public boolean secondToggleValue() { return prefs.getBoolean(HD_TEXT, false); }
    @Override public boolean secondToggle() {
        boolean on = !secondToggleValue();
        prefs.edit().putBoolean(HD_TEXT, on).apply();
        // The new value is pushed straight to the native side; the preference is stored even when
        // that call fails.
        try { PhInput.nativeSetHdText(on); } catch (UnsatisfiedLinkError ignored) {}
        return true;
    }

    private void showScreen(int which) {
        // The field is set before the native call, so the label and later swaps follow the new
        // screen even if the native call fails.
        screen = which;
        try { PhInput.nativeShowScreen(which); } catch (UnsatisfiedLinkError ignored) {}
        // Needed because the map inset depends on the screen mode and is hidden in Both.
        placeMap();
    }

    /**
     * Flips between Top and Touch; from Both it goes to Top.
     */
    private void swap() { showScreen(screen == SCREEN_TOP ? SCREEN_TOUCH : SCREEN_TOP); }

    // Places the map as a 4:3 inset in the bottom-right corner, a quarter of the screen high.
    public final void placeMap() {
        try {
            View decor = activity.getWindow().getDecorView();
            int h = decor.getHeight();
            int w = decor.getWidth();
            // A zero-size rectangle hides the map when the toggle is off, when both screens show,
            // or before layout, while the decor view height is still 0.
            if (!prefs.getBoolean(MAP, false) || screen == SCREEN_BOTH || h <= 0) {
                PhInput.nativeSetMap(0, 0, 0, 0);
                return;
            }
            // Example: a 2400x1080 view gives small = 270, pad = 18 and smallW = 360, so the map
            // goes at (2022, 792) with size 360x270.
            int small = h / 4;
            int pad = h / 60;
            int smallW = small * 4 / 3;
            PhInput.nativeSetMap(w - smallW - pad, h - small - pad, smallW, small);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    public void injectButton(Pad input, boolean down) {
        try {
            switch (input) {
                case DPAD_UP: case DPAD_DOWN: case DPAD_LEFT: case DPAD_RIGHT: {
                    // The d-pad drives the stick; diagonals are scaled to unit length.
                    dpad[input.ordinal() - Pad.DPAD_UP.ordinal()] = down;
                    // Right minus left and down minus up, so pressing opposite directions together
                    // cancels to 0.
                    float x = (dpad[3] ? 1f : 0f) - (dpad[2] ? 1f : 0f);
                    float y = (dpad[1] ? 1f : 0f) - (dpad[0] ? 1f : 0f);
                    // Up plus right gives (1, -1), which is scaled to about (0.707, -0.707) so the
                    // diagonal is no longer than a straight press.
                    if (x != 0f && y != 0f) { x *= 0.7071f; y *= 0.7071f; }
                    PhInput.nativeSetStick(x, y);
                    break;
                }
                case L3:
                    // Swaps only on press; the release is ignored.
                    if (down) swap();
                    break;
                case SELECT:
                    PhInput.nativeSetLid(down);
                    break;
                default: {
                    // Buttons that codeFor does not map give null and are dropped.
                    Number c = PadCodes.codeFor(input);
                    if (c != null) RecompPad.nativeButton(c.intValue(), down);
                    break;
                }
            }
        } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    public void injectAxis(Pad input, float v) {
        try {
            // Clamping here means each stored half stays within 0..1, so the later coerceIn calls
            // leave these values unchanged.
            v = Math.max(0f, Math.min(1f, v));
            switch (input) {
                case LS_UP: case LS_DOWN: {
                    stick[input == Pad.LS_UP ? 0 : 1] = v;
                    // Down minus up, scaled to the signed 16-bit range; down 0.5 with up 0 sends
                    // (int)(0.5 * 32767) = 16383 on axis 1.
                    float y = RangesKt.coerceIn(stick[1], 0f, 1f) - RangesKt.coerceIn(stick[0], 0f, 1f);
                    RecompPad.nativeAxis(1, RangesKt.coerceIn((int) (y * 32767f), -32768, 32767));
                    break;
                }
                case LS_LEFT: case LS_RIGHT: {
                    stick[input == Pad.LS_LEFT ? 2 : 3] = v;
                    // Right minus left, sent on axis 0 in the same way.
                    float x = RangesKt.coerceIn(stick[3], 0f, 1f) - RangesKt.coerceIn(stick[2], 0f, 1f);
                    RecompPad.nativeAxis(0, RangesKt.coerceIn((int) (x * 32767f), -32768, 32767));
                    break;
                }
                case R2: {
                    // Edge-triggered: a swap fires when the trigger crosses above 0.5, and it must
                    // fall back to 0.5 or below before it can fire again.
                    boolean pressed = v > 0.5f;
                    if (pressed && !swapHeld) swap();
                    swapHeld = pressed;
                    break;
                }
                case L2:
                    // The mic stays on while L2 is held past halfway.
                    PhInput.nativeSetMic(v > 0.5f);
                    break;
                default:
                    break;
            }
        } catch (UnsatisfiedLinkError ignored) {}
    }

    // Polls the native save/load result until it reports success or failure, or times out.
    private boolean await() throws InterruptedException {
        long deadline = SystemClock.uptimeMillis() + STATE_TIMEOUT_MS;
        // A positive result means success and a negative one failure; 0 means pending, checked
        // every 30 ms. Callers must clear the result first, or an old value would return at once.
        while (SystemClock.uptimeMillis() < deadline) {
            int r = PhInput.nativeStateResult();
            if (r != 0) return r > 0;
            Thread.sleep(30);
        }
        return false;
    }

    private File getData() { return PhFiles.INSTANCE.dataDir(activity); }

    // UI slots 0..11 map to native slots 1..12.
    private int nativeSlot(int uiSlot) { return RangesKt.coerceIn(uiSlot, 0, 11) + 1; }

    private File portFile(int uiSlot, String ext) {
        // UI slot 2 becomes native slot 3, giving states/slot-03.state under the data directory.
        return new File(getData(), String.format("states/slot-%02d.%s", nativeSlot(uiSlot), ext));
    }

    @Override
    public boolean readState(int slot, File from) {
        try {
            File dest = portFile(slot, "state");
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            // The incoming file overwrites the native slot file, which the native side then loads
            // by slot number.
            FilesKt.copyTo(from, dest, true, 8192);
            PhInput.nativeClearStateResult();
            PhInput.nativeLoadState(nativeSlot(slot));
            return await();
        } catch (Throwable t) {
            Log.e(TAG, "load state failed", t);
            return false;
        }
    }

    @Override
    public boolean writeState(int slot, File to) {
        try {
            PhInput.nativeClearStateResult();
            // The native side writes its slot file first; it is copied out only after await
            // reports success.
            PhInput.nativeSaveState(nativeSlot(slot));
            if (!await()) return false;
            File parent = to.getParentFile();
            if (parent != null) parent.mkdirs();
            // The copy goes to a ".part" file and is renamed onto the target, so the target is
            // never left holding a partial copy.
            File tmp = new File(to.getPath() + ".part");
            FilesKt.copyTo(portFile(slot, "state"), tmp, true, 8192);
            boolean ok = tmp.renameTo(to);
            File png = portFile(slot, "png");
            // The thumbnail is copied only when the rename worked and the native side left a png
            // for the slot.
            if (ok && png.isFile()) FilesKt.copyTo(png, thumbnailPath(slot), true, 8192);
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "save state failed", t);
            return false;
        }
    }

    private void call(Function0 fn) { try { fn.invoke(); } catch (UnsatisfiedLinkError ignored) {} }

    @Override
    public void pause() {
        // Clears held inputs so nothing stays pressed while the menu pauses the game.
        releaseAll();
        try { PhInput.nativeSetMenuPause(true); } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    public void resume() {
        // Only lifts the menu pause; held inputs stay released until new events arrive.
        try { PhInput.nativeSetMenuPause(false); } catch (UnsatisfiedLinkError ignored) {}
    }

    public void releaseAll() {
        // The Java copies are reset too, so the next d-pad or stick event starts from zero rather
        // than from old held values.
        ArraysKt.fill(stick, 0f, 0, stick.length);
        ArraysKt.fill(dpad, false, 0, dpad.length);
        swapHeld = false;
        try {
            RecompPad.nativeReleaseAll();
            PhInput.nativeSetStick(0f, 0f);
            PhInput.nativeSetMic(false);
            PhInput.nativeSetLid(false);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    public void close() {
        releaseAll();
        try { PhInput.nativeSetMenuPause(true); } catch (UnsatisfiedLinkError ignored) {}
        // Both steps are posted to the main looper: the activity is finished 400 ms after close,
        // and the process is killed 300 ms after that.
        main.postDelayed(() -> finishIfOpen(this), 400);
        main.postDelayed(PhSession::killProcess, 700);
    }

    /**
     * Skips finishing when the activity is already finishing.
     */
    private static void finishIfOpen(PhSession s) { if (!s.activity.isFinishing()) s.activity.finishAndRemoveTask(); }
    private static void killProcess() { android.os.Process.killProcess(android.os.Process.myPid()); }

    private static final Companion Companion = new Companion();
    public static final class Companion {
        private Companion() {
        }
    }
}
