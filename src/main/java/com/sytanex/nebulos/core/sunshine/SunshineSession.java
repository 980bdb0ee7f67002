/*
 * Turns the frontend's Pad presses and analog values into TouchController button and axis calls,
 * keeping held key codes and per-direction stick values so that everything can be released at
 * once. start() must run first, because until it sets ready all input and releaseAll are ignored.
 * start, pause and close each release everything, and close then finishes the activity and ends
 * the process from the main looper. Save and load always fail.
 */
package com.sytanex.nebulos.core.sunshine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import dev.fenlebex.sms.sdl.TouchController;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Session glue: owns pad→`TouchController` translation and
 * state slot info. State save/load are unsupported; both report
 * the state-unavailable reason through [onNotice].
 *
 * ## Pad → TouchController mapping
 *
 *   * Buttons are sent as Android key codes (A, B, X, Y, START,
 *     R1 and the D-pad).
 *   * Axes: 0/1 left stick X/Y, 2/3 right stick X/Y,
 *     4/5 left/right trigger.
 *
 * Triggers map `[0,1]` → `TouchController.axis(…)` `[-1,1]`.
 */
public final class SunshineSession implements CoreSession, StateSlotProvider, StateSupport {
    @NotNull private final Activity activity;
    @NotNull private final String stateUnavailableReason;
    @NotNull private final Handler main;
    /**
     * Starts as a no-op, so saveState and loadState can invoke it before any listener is set.
     */
    @NotNull private Function1<String, Unit> onNotice = notice -> Unit.INSTANCE;

    /** Accumulates stick-direction presses so opposite directions
     *  compose into one axis value. Indices: LS U=0 D=1 L=2 R=3,
     *  RS U=4 D=5 L=6 R=7. */
    private final float[] dirs = new float[8];

    public SunshineSession(@NotNull Activity activity, @NotNull String stateUnavailableReason) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        // Bound to the main looper so the delayed finish and kill in close run on the UI thread,
        // whichever thread calls close.
        this.main = new Handler(Looper.getMainLooper());
    }

    @NotNull public final Function1<String, Unit> getOnNotice() { return onNotice; }
    public final void setOnNotice(@NotNull Function1<String, Unit> value) { onNotice = value; }

    public final void start() {
        // Set before releaseAll, which returns at once while ready is false; this first call
        // centres the sticks and puts both triggers at -1.
        ready = true;
        releaseAll();
    }

    @Override public void pause() { releaseAll(); }
    @Override public void resume() {}

    @Override public void close() {
        releaseAll();
        // Finish the activity on the main thread, then kill the
        // process shortly after.
        main.postDelayed(() -> {
            if (!activity.isFinishing()) activity.finishAndRemoveTask();
        }, 250);
        // Posted without any condition, 250 ms after the finish, so the finish gets its own turn
        // before the process, with any native code loaded in it, is ended.
        main.postDelayed(SunshineSession::killProcess, 500);
    }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override public boolean saveState(int slotIndex) {
        onNotice.invoke(stateUnavailableReason);
        return false;
    }

    @Override public boolean loadState(int slotIndex) {
        onNotice.invoke(stateUnavailableReason);
        return false;
    }

    @NotNull @Override public String getStateUnavailableReason() { return stateUnavailableReason; }

    @NotNull @Override
    public SlotInfo slotInfo(int slotIndex) {
        // Every slot is described with the same fixed values apart from its index.
        return new SlotInfo(slotIndex, false, 0, null);
    }

    @Override public void injectButton(@NotNull Pad button, boolean down) {
        // Input that arrives before start() is dropped, and so is any pad that key() does not map.
        if (!ready) return;
        Integer tcCode = key(button);
        if (tcCode == null) return;
        int code = tcCode;

        // The code goes into held before the engine call, so releaseAll can still release it if
        // TouchController throws here. Since held is a set, a repeated press adds nothing.
        synchronized (held) {
            if (down) held.add(code); else held.remove(code);
        }
        // Any Throwable from TouchController is swallowed, so it never reaches the caller.
        try { TouchController.button(code, down); } catch (Throwable ignored) {}
    }

    @Override public void injectAxis(@NotNull Pad axis, float value) {
        if (!ready) return;
        // Out-of-range input is clamped first, so -0.2 becomes 0 and 1.5 becomes 1.
        float clamped = RangesKt.coerceIn(value, 0f, 1f);
        try {
            switch (axis) {
                // Each stick axis is the positive direction minus the opposite one, taken from
                // dirs. With LS_UP at 0.8 and LS_DOWN at 0.3, axis 1 gets 0.3 - 0.8 = -0.5, and
                // releasing up later sends 0.3.
                case LS_UP: dirs[0] = clamped; TouchController.axis(1, dirs[1] - clamped); break;
                case LS_DOWN: dirs[1] = clamped; TouchController.axis(1, clamped - dirs[0]); break;
                case LS_LEFT: dirs[2] = clamped; TouchController.axis(0, dirs[3] - clamped); break;
                case LS_RIGHT: dirs[3] = clamped; TouchController.axis(0, clamped - dirs[2]); break;
                // Triggers keep no dirs entry: 0 maps to -1, 0.5 to 0 and 1 to 1.
                case R2: TouchController.axis(5, clamped * 2f - 1f); break;
                case L2: TouchController.axis(4, clamped * 2f - 1f); break;
                case RS_UP:
                    dirs[4] = clamped;
                    TouchController.axis(3, dirs[5] - clamped);
                    break;
                case RS_DOWN:
                    dirs[5] = clamped;
                    TouchController.axis(3, clamped - dirs[4]);
                    break;
                case RS_LEFT:
                    dirs[6] = clamped;
                    TouchController.axis(2, dirs[7] - clamped);
                    break;
                case RS_RIGHT:
                    dirs[7] = clamped;
                    TouchController.axis(2, clamped - dirs[6]);
                    break;
                default: return;
            }
        } catch (Throwable ignored) {}
    }

    // --- internals ---

    /** Pad → Android key code for TouchController. null if unmapped. */
    @Nullable private Integer key(@NotNull Pad pad) {
        switch (pad) {
            case A: return KeyEvent.KEYCODE_BUTTON_A;
            case B: return KeyEvent.KEYCODE_BUTTON_B;
            case X: return KeyEvent.KEYCODE_BUTTON_X;
            case Y: return KeyEvent.KEYCODE_BUTTON_Y;
            case START: return KeyEvent.KEYCODE_BUTTON_START;
            case R1: return KeyEvent.KEYCODE_BUTTON_R1;
            case DPAD_UP: return KeyEvent.KEYCODE_DPAD_UP;
            case DPAD_DOWN: return KeyEvent.KEYCODE_DPAD_DOWN;
            case DPAD_LEFT: return KeyEvent.KEYCODE_DPAD_LEFT;
            case DPAD_RIGHT: return KeyEvent.KEYCODE_DPAD_RIGHT;
            default:
                return null;
        }
    }

    private void releaseAll() {
        // Before start() nothing is released, since no input could have been accepted.
        if (!ready) return;
        try {
            List<Integer> codes;
            synchronized (held) {
                // The codes are copied and cleared under the lock but released outside it, so
                // injectButton is not blocked while the TouchController calls run.
                codes = CollectionsKt.toList(held);
                held.clear();
            }
            for (int code : codes) {
                TouchController.button(code, false);
            }
            TouchController.axis(0, 0f);
            TouchController.axis(1, 0f);
            TouchController.axis(2, 0f);
            TouchController.axis(3, 0f);
            // Released triggers go to -1, the bottom of the trigger range, while the sticks rest
            // at 0.
            TouchController.axis(4, -1f);
            TouchController.axis(5, -1f);
            // Clearing dirs keeps a stale opposite-direction value out of the next stick reading.
            ArraysKt.fill(dirs, 0f, 0, dirs.length);
        } catch (Throwable ignored) {}
    }

    /**
     * volatile so that ready, once set by start() on one thread, is seen by input calls on
     * another.
     */
    private volatile boolean ready;
    /**
     * Holds the pressed key codes. It is locked on itself because injectButton and releaseAll both
     * change it.
     */
    @NotNull private final HashSet<Integer> held = new HashSet<>();
}
