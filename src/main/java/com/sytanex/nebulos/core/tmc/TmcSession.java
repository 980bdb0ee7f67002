/*
 * Passes the launcher's pad, menu and lifecycle calls to the native game through TmcNative.
 * Buttons A and B map to codes 0 and 1, and NativeSource supplies the codes for other pads. A
 * release that comes before MIN_PRESS_MS is deferred on a main-looper handler and tagged with a
 * per-button token, so a later event for the same button cancels it. Triggers and left-stick
 * halves become signed 16-bit axis values, save states are written through a temporary file, and
 * the view choice lives in the "tmc" SharedPreferences. Every native call here catches
 * UnsatisfiedLinkError and treats it as a no-op or a failure.
 */
package com.sytanex.nebulos.core.tmc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.sytanex.nebulos.api.OptionCycleSupport;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.CoreSessionBase;

import java.io.File;
import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import unnamed.HashUtil;
import unnamed.NativeSource;

/**
 * Session of the Minish Cap core: pad input, pause, save states and the
 * view option.
 */
public final class TmcSession extends CoreSessionBase implements OptionCycleSupport {

    /**
     * Preference key for the view; when the key is absent, the 4:3 view counts as on.
     */
    @Deprecated
    public static final String FOUR_THREE = "view_4_3";
    /** Shortest time a button is held before its release is passed on. */
    @Deprecated
    public static final long MIN_PRESS_MS = 50L;

    private final Activity activity;
    /**
     * Main-looper handler that runs deferred button releases and the delayed shutdown steps.
     */
    private final Handler main;
    private final SharedPreferences prefs;

    /**
     * A null result means the pad has no button, and injectButton then ignores it.
     */
    private Integer button(Pad pad) {
        switch(pad) {
            case A: return 0;
            case B: return 1;
            default: return NativeSource.button(pad);
        }
    }

    private static final TmcSession.Companion Companion = new TmcSession.Companion((DefaultConstructorMarker)null);

    // Left stick halves: up, down, left, right.
    private final float[] stick = new float[4];
    private final boolean[] held;
    private final String optionLabel;
    /**
     * Uptime in milliseconds of each button's latest press, read when that button is released.
     */
    private final HashMap<Integer, Long> downAt;
    /**
     * One token per button code, created on first use and then kept; it tags only that button's
     * deferred release so it can be cancelled by itself.
     */
    private final HashMap<Integer, Object> tokens;

    public TmcSession(Activity activity, Context context, String romPath) {
        super(context, "tmc", romPath);
        this.activity = activity;
        main = new Handler(Looper.getMainLooper());
        this.prefs = this.activity.getSharedPreferences("tmc", Context.MODE_PRIVATE);
        this.held = new boolean[4];
        this.optionLabel = "View";
        this.downAt = new HashMap<Integer, Long>();
        this.tokens = new HashMap<Integer, Object>();
    }

    @Override
    public void injectButton(Pad pad, boolean down) {
        java.util.Objects.requireNonNull(pad);
        Integer btn = button(pad);
        if (btn != null) {
            Object token = tokens.get(btn);
            if (token == null) {
                token = new Object();
                tokens.put(btn, token);
            }
            // Cancels this button's pending release before anything else, so a quick press,
            // release and press is not cut short by the earlier deferred release.
            main.removeCallbacksAndMessages(token);

            if (down) {
                downAt.put(btn, SystemClock.uptimeMillis());
                try {
                    TmcNative.nativeButton(btn, true);
                } catch (UnsatisfiedLinkError ignored) {
                }
            } else {
                Long pressedAt = downAt.get(btn);
                // Example: a press at 1000 ms gives a releaseAt of 1050. A release seen at 1020 is
                // posted for 1050, while one seen at 1060 is sent at once. With no recorded press
                // the base is 0, so the release goes through immediately.
                long releaseAt = (pressedAt != null ? pressedAt : 0L) + MIN_PRESS_MS;

                if (releaseAt <= SystemClock.uptimeMillis()) {
                    try {
                        TmcNative.nativeButton(btn, false);
                    } catch (UnsatisfiedLinkError ignored) {
                    }
                } else {
                    // Too short a press: release once the minimum hold has passed.
                    main.postAtTime(() -> runReleaseButton(this, btn), token, releaseAt);
                }
            }
        }
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        java.util.Objects.requireNonNull(pad);
        // Triggers and stick halves are all one-way magnitudes, so everything is clamped to 0..1
        // first.
        value = RangesKt.coerceIn(value, 0.0F, 1.0F);
        switch(pad) {
            case L2:
                try {
                    // Spreads 0..1 over the whole signed 16-bit range: 0 gives -32768, 0.5 gives
                    // -0.5, which truncates to 0, and 1 gives 32767.
                    TmcNative.nativeAxis(4, (int)(-32768.0F + RangesKt.coerceIn(value, 0.0F, 1.0F) * 65535.0F));
                } catch (UnsatisfiedLinkError ignored) {
                }
                break;
            case R2:
                try {
                    TmcNative.nativeAxis(5, (int)(-32768.0F + RangesKt.coerceIn(value, 0.0F, 1.0F) * 65535.0F));
                } catch (UnsatisfiedLinkError ignored) {
                }
                break;
            case LS_UP:
            case LS_DOWN:
                // Each half is stored on its own, and axis 1 is down minus up, so holding both
                // cancels out. Up 1.0 alone gives -32767, and down 0.6 alone gives 19660.
                int index = pad == Pad.LS_UP ? 0 : 1;
                float[] vertical = this.stick;
                vertical[index] = value;
                try {
                    TmcNative.nativeAxis(1, RangesKt.coerceIn((int) ((RangesKt.coerceIn(vertical[1], 0.0F, 1.0F) - RangesKt.coerceIn(vertical[0], 0.0F, 1.0F)) * 32767.0F), -32768, 32767));
                } catch (UnsatisfiedLinkError ignored) {
                }
                break;
            case LS_LEFT:
            case LS_RIGHT:
                // Axis 0 is right minus left, with the same scaling as the vertical axis; left 1.0
                // alone gives -32767.
                int horizontalIndex = pad == Pad.LS_LEFT ? 2 : 3;
                float[] horizontal = this.stick;
                horizontal[horizontalIndex] = value;
                try {
                    TmcNative.nativeAxis(0, RangesKt.coerceIn((int) ((RangesKt.coerceIn(horizontal[3], 0.0F, 1.0F) - RangesKt.coerceIn(horizontal[2], 0.0F, 1.0F)) * 32767.0F), -32768, 32767));
                } catch (UnsatisfiedLinkError ignored) {
                }
                break;
            // Other pads carry no analog value here and are dropped.
            default:
        }

    }

    /**
     * Zeroes the stick halves and held flags, cancels every pending deferred release, and then
     * clears input on the native side. Press times in downAt are kept.
     */
    public final void releaseAll() {
        ArraysKt.fill(this.stick, 0f, 0, this.stick.length);
        ArraysKt.fill(this.held, false, 0, this.held.length);
        java.util.Iterator iterator = tokens.values().iterator();

        while (iterator.hasNext()) {
            Object token = iterator.next();
            main.removeCallbacksAndMessages(token);
        }

        try {
            TmcNative.nativeReleaseAll();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public boolean readState(int slot, File file) {
        java.util.Objects.requireNonNull(file);
        // Returns false when the native load fails or the library is missing.
        return this.state(file, false);
    }

    @Override
    public boolean writeState(int slot, File file) {
        java.util.Objects.requireNonNull(file);
        File parent = file.getParentFile();

        // Creates the target folder so that the rename below has somewhere to land.
        if (parent != null) {
            parent.mkdirs();
        }

        // Save to a side file first so a failed save never replaces the old one.
        File tmp = new File(HashUtil.concat(file.getPath(), ".part"));
        // Removes a leftover .part file before writing.
        tmp.delete();
        // All three must hold: the native save returns true, the .part file exists, and the rename
        // onto the target succeeds. The && chain stops at the first failure.
        boolean ok = state(tmp, true) && tmp.isFile() && tmp.renameTo(file);
        if (!ok) {
            // Deletes the partial file on any failure, so only complete saves are left behind.
            tmp.delete();
        }
        return ok;
    }

    @Override
    public void pause() {
        // Releases all input first, so no button or stick stays held while paused.
        this.releaseAll();
        try {
            TmcNative.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void resume() {
        try {
            TmcNative.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void close() {
        this.releaseAll();
        try {
            TmcNative.nativeQuit();
        } catch (UnsatisfiedLinkError ignored) {
        }
        // Gives the native quit 2 s before the activity and its task are finished, and the process
        // is killed half a second after that.
        main.postDelayed(() -> runFinishActivity(this), 2000L);
        main.postDelayed(TmcSession::runKillProcess, 2500L);
    }

    @Override
    public boolean getOptionAvailable() {
        return OptionCycleSupport.super.getOptionAvailable();
    }

    @Override
    public String getOptionLabel() {
        return optionLabel;
    }

    private boolean getFourThree() {
        // Defaults to true, matching the FOUR_THREE rule.
        return prefs.getBoolean(FOUR_THREE, true);
    }

    @Override
    public String optionValue() {
        return this.getFourThree() ? "4:3" : "Original";
    }

    @Override
    public boolean cycleOption() {
        // Flips the stored flag and pushes it to the native side at once.
        prefs.edit().putBoolean(FOUR_THREE, !this.getFourThree()).apply();
        this.applySettings();
        return true;
    }

    @Override
    public boolean cycleOptionBack() {
        // With only two view values, cycling backward is the same toggle.
        return cycleOption();
    }

    public final void applySettings() {
        try {
            // Sends the stored view choice to the native side; call it again whenever the
            // preference changes.
            TmcNative.nativeSetView(this.getFourThree());
        } catch (UnsatisfiedLinkError ignored) {
        }

    }

    private final void call(Function0 block) {
        try {
            block.invoke();
        } catch (UnsatisfiedLinkError e) {
        }

    }

    /**
     * These static wrappers are the targets of the posted lambdas and the method reference.
     */
    public static void runKillProcess() {
        killProcess();
    }

    public static void runFinishActivity(TmcSession session) {
        finishActivity(session);
    }

    public static void runReleaseButton(TmcSession session, int code) {
        releaseButton(session, code);
    }

    private static final void killProcess() {
        Process.killProcess(Process.myPid());
    }

    private static final void finishActivity(TmcSession session) {
        // Skips the call if the activity is already finishing, so a close that races a normal
        // finish does not finish the task again.
        if (!session.activity.isFinishing()) {
            session.activity.finishAndRemoveTask();
        }
    }

    /**
     * Read and write both go through here; a missing native library counts as a failure.
     */
    private final boolean state(File file, boolean write) {
        boolean result;
        try {
            result = TmcNative.nativeState(file.getAbsolutePath(), write);
        } catch (UnsatisfiedLinkError e) {
            result = false;
        }

        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Target of a deferred release; it sends the release without checking the hold time again.
     */
    private static void releaseButton(TmcSession session, int code) {
        try {
            TmcNative.nativeButton(code, false);
        } catch (UnsatisfiedLinkError e) {
        }
    }
}
