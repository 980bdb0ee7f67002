/*
 * Turns a frontend's pad buttons and analogue values into SDL game controller input for the native
 * core through Sm64Pad. Buttons that map to the same SDL button are reference-counted, and each
 * press is held for at least MIN_PRESS_MS by posting a delayed release on the main handler. Stick
 * directions and trigger inputs are kept as fields and folded into one signed axis value each time
 * one of them changes. Save and load are refused, and the reason goes to onNotice. close()
 * releases input, then finishes the activity and kills the process on timers.
 */
package com.sytanex.nebulos.core.sm64;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import java.util.HashMap;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.ranges.RangesKt;

/**
 * A Ghostship (Super Mario 64) session. Forwards d-pad / face / start buttons, sticks and shoulder
 * triggers to the native bridge as SDL game controller input.
 */
public final class Sm64Session implements CoreSession, StateSlotProvider, StateSupport {

    /**
     * A release that arrives 20 ms after its forwarded press is held back a further 50 ms.
     */
    public static final long MIN_PRESS_MS = 70;

    private final Activity activity;
    private final String stateUnavailableReason;

    public Sm64Session(Activity activity, String stateUnavailableReason) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
    }

    /**
     * Runs the delayed releases and the close steps. Each SDL button's Integer is the message
     * token, so removeCallbacksAndMessages(button) cancels only that button's pending release.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * By default notices are dropped; setOnNotice replaces the listener.
     */
    private Function1<String, Unit> onNotice = Sm64Session::discardNotice;

    /** Virtual stick directions (0..1): left stick up/down/left/right, then right stick up/down/left/right. */
    private final float[] dirs = new float[8];

    /** L1/R1 digital presses and L2/R2 analogue values, both driving the trigger axes. */
    private boolean l1Pressed, r1Pressed;
    private float l2Value, r2Value;

    public final Function1<String, Unit> getOnNotice() {
        return onNotice;
    }

    public final void setOnNotice(Function1<String, Unit> transform) {
        onNotice = transform;
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void pause() {
        // Releases everything so no button or axis stays held while paused.
        releaseAll();
    }

    @Override
    public final void close() {
        // Input is released first. The finish step is posted at 250 ms and the process kill at 500
        // ms, so the activity's finish is posted before the kill.
        releaseAll();
        // Finish the activity, then kill the process shortly after.
        main.postDelayed(this::finishIfRunning, 250);
        main.postDelayed(this::killProcessNow, 500);
    }

    public final void releaseAll() {
        // Java state is cleared under the lock, and the native call comes after it, outside the
        // lock.
        synchronized (this) {
            held.clear();
            ArraysKt.fill(dirs, 0f, 0, dirs.length);
            l1Pressed = false;
            l2Value = 0f;
            r1Pressed = false;
            r2Value = 0f;
        }
        call(() -> {
            Sm64Pad.nativeReleaseAll();
            return null;
        });
    }

    /**
     * Swallows only UnsatisfiedLinkError, so input that arrives before the native library is bound
     * is dropped instead of crashing. Any other exception still propagates.
     */
    private final void call(Function0<?> block) {
        try {
            block.invoke();
        } catch (UnsatisfiedLinkError ignored) {
            // natives not bound yet
        }
    }

    /**
     * A and Y share one SDL button, as do B and X, which is why injectButton counts presses. Pads
     * not listed return null and are ignored.
     */
    private final Integer sdlButton(Pad pad) {
        switch (pad) {
            case A:
            case Y:
                return 0;
            case B:
            case X:
                return 1;
            case START:
                return 6;
            case DPAD_UP:
                return 11;
            case DPAD_DOWN:
                return 12;
            case DPAD_LEFT:
                return 13;
            case DPAD_RIGHT:
                return 14;
            default:
                return null;
        }
    }

    // ---- virtual analogue sticks (axis 0 = left X, 1 = left Y, 2 = right X, 3 = right Y) ----
    // Each stick is four direction values (up/down/left/right) combined into one signed axis, so
    // opposite directions cancel. Changing a direction re-sends the whole axis.

    @Override
    public final void injectButton(Pad pad, boolean down) {
        if (down) Log.d("Sm64Session", "pad " + pad + " down");
        // L1 and R1 are not buttons here; they force the matching trigger axis fully on.
        switch (pad) {
            case L1:
                synchronized (this) { l1Pressed = down; }
                sendL2Trigger();
                return;
            case R1:
                synchronized (this) { r1Pressed = down; }
                sendR2Trigger();
                return;
            default:
                break;
        }
        Integer button = sdlButton(pad);
        if (button == null) return;

        // Several pads can share one SDL button: count the presses, forward only the first press and the
        // last release, and keep every press down for at least MIN_PRESS_MS via a delayed release.
        long now = android.os.SystemClock.uptimeMillis();
        boolean tap;
        long delay;
        synchronized (this) {
            int nheld;
            // With A down, Y down, A up and then Y up, the counts run 1, 2, 1, 0. Only the first
            // press and the last release reach the native side.
            int prev = held.get(button) != null ? held.get(button) : 0;
            nheld = prev + (down ? 1 : -1);
            // A release with no recorded press takes the count to -1, which removes the entry, so
            // counts never stay negative.
            if (nheld <= 0) held.remove(button);
            else held.put(button, nheld);
            tap = false;
            delay = 0;
            if (down) {
                if (nheld == 1) {
                    // remember when the press was forwarded and cancel any pending delayed release
                    downAt.put(button, now);
                    // Cancels an earlier delayed release, so a quick re-press is not cut short by
                    // it.
                    main.removeCallbacksAndMessages(button);
                    tap = true;
                }
            } else if (nheld <= 0) {
                // A release with no recorded press time uses 0, so the delay is 0 once uptime
                // passes MIN_PRESS_MS, and the release goes out at once.
                long at = downAt.get(button) != null ? downAt.get(button) : 0;
                // Press at 1000 ms and release at 1030 ms gives a delay of 40, so the release
                // fires at 1070. Release at 1100 ms gives a delay of 0 and is forwarded
                // immediately.
                delay = Math.max(0, MIN_PRESS_MS - (now - at));
                tap = delay == 0;
            }
        }
        if (tap) {
            try {
                Sm64Pad.nativeButton(button, down);
            } catch (UnsatisfiedLinkError ignored) {
                // natives not bound yet
            }
            return;
        }
        // Posted with the button as token and run at the absolute uptime now + delay.
        if (!down && delay > 0) {
            final int b = button;
            main.postAtTime(() -> {
                Integer count;
                synchronized (this) { count = held.get(Integer.valueOf(b)); }
                // Skips the release if the button was pressed again before this fired.
                if (count != null && count > 0) return;
                try {
                    Sm64Pad.nativeButton(Integer.valueOf(b), false);
                } catch (UnsatisfiedLinkError ignored) {
                }
            }, button, now + delay);
        }
    }

    /** Press count per SDL button, and when each button's press was forwarded. */
    private final HashMap<Integer, Integer> held = new HashMap<>();
    /**
     * Entries are overwritten on each first press and never removed.
     */
    private final HashMap<Integer, Long> downAt = new HashMap<>();

    @Override
    public final void injectAxis(Pad pad, float value) {
        // Input is clamped to 0..1, so negative values count as released.
        float fraction = RangesKt.coerceIn(value, (float) 0, 1.0f);
        switch (pad) {
            case L2:
                synchronized (this) { l2Value = fraction; }
                sendL2Trigger();
                return;
            case R2:
                synchronized (this) { r2Value = fraction; }
                sendR2Trigger();
                return;
            case LS_UP:
                dirs[0] = fraction;
                sendLeftStickY();
                break;
            case LS_DOWN:
                dirs[1] = fraction;
                sendLeftStickY();
                break;
            case LS_LEFT:
                dirs[2] = fraction;
                sendLeftStickX();
                break;
            case LS_RIGHT:
                dirs[3] = fraction;
                sendLeftStickX();
                break;
            case RS_UP:
                dirs[4] = fraction;
                sendRightStickY();
                break;
            case RS_DOWN:
                dirs[5] = fraction;
                sendRightStickY();
                break;
            case RS_LEFT:
                dirs[6] = fraction;
                sendRightStickX();
                break;
            case RS_RIGHT:
                dirs[7] = fraction;
                sendRightStickX();
                break;
            // Pads without an axis mapping are ignored.
            default:
                return;
        }
    }

    // Right trigger axis: R1 held counts as fully pressed, otherwise the R2 value, scaled to -32768..32767.
    private final void sendR2Trigger() {
        float t;
        // A held R1 overrides any R2 value.
        synchronized (this) { t = r1Pressed ? 1f : r2Value; }
        try {
            // Maps 0 to -32768 and 1 to 32767. For 0.5, 32767.5 - 32768 = -0.5, which the int cast
            // truncates to 0.
            Sm64Pad.nativeAxis(5, (int) (RangesKt.coerceIn(t, (float) 0, 1.0f) * 65535.0f - 32768.0f));
        } catch (UnsatisfiedLinkError ignored) {
            // natives not bound yet
        }
    }

    private final void sendLeftStickX() {
        call(() -> {
            float f = dirs[2];
            float f2 = dirs[3];
            // The axis is right minus left. With left at 0.5 and right at 1, 0.5 * 32767 truncates
            // to 16383. Equal values cancel to 0.
            Sm64Pad.nativeAxis(0, RangesKt.coerceIn((int) ((RangesKt.coerceIn(f2, (float) 0, 1.0f) - RangesKt.coerceIn(f, (float) 0, 1.0f)) * 32767), -32768, 32767));
            return null;
        });
    }

    private final void sendRightStickY() {
        call(() -> {
            float f = dirs[4];
            float f2 = dirs[5];
            // The axis is down minus up, so a downward push gives a positive value on axis 3.
            Sm64Pad.nativeAxis(3, RangesKt.coerceIn((int) ((RangesKt.coerceIn(f2, (float) 0, 1.0f) - RangesKt.coerceIn(f, (float) 0, 1.0f)) * 32767), -32768, 32767));
            return null;
        });
    }

    private final void sendLeftStickY() {
        call(() -> {
            float f = dirs[0];
            float f2 = dirs[1];
            // Same down-minus-up rule as the right stick, sent on axis 1.
            Sm64Pad.nativeAxis(1, RangesKt.coerceIn((int) ((RangesKt.coerceIn(f2, (float) 0, 1.0f) - RangesKt.coerceIn(f, (float) 0, 1.0f)) * 32767), -32768, 32767));
            return null;
        });
    }

    // Left trigger axis: L1 held counts as fully pressed, otherwise the L2 value, scaled to -32768..32767.
    private final void sendL2Trigger() {
        float t;
        synchronized (this) { t = l1Pressed ? 1f : l2Value; }
        try {
            // Same scaling as sendR2Trigger, but on axis 4 from L1 and L2.
            Sm64Pad.nativeAxis(4, (int) (RangesKt.coerceIn(t, (float) 0, 1.0f) * 65535.0f - 32768.0f));
        } catch (UnsatisfiedLinkError ignored) {
            // natives not bound yet
        }
    }

    private final void sendRightStickX() {
        call(() -> {
            float f = dirs[6];
            float f2 = dirs[7];
            // Right minus left, sent on axis 2.
            Sm64Pad.nativeAxis(2, RangesKt.coerceIn((int) ((RangesKt.coerceIn(f2, (float) 0, 1.0f) - RangesKt.coerceIn(f, (float) 0, 1.0f)) * 32767), -32768, 32767));
            return null;
        });
    }

    @Override
    public String getStateUnavailableReason() {
        return stateUnavailableReason;
    }

    @Override
    public SlotInfo slotInfo(int slot) {
        // Each slot reports the same fixed values, apart from its index.
        return new SlotInfo(slot, false, 0, null, 12, null);
    }

    @Override
    public boolean saveState(int i) {
        // Always fails, and passes the reason given at construction to the notice listener.
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public boolean loadState(int slot) {
        // Refused just like saveState.
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    private final void finishIfRunning() {
        // Skips the finish if the activity is already finishing.
        if (!activity.isFinishing()) {
            activity.finishAndRemoveTask();
        }
    }

    private final void killProcessNow() {
        // Ends this app's own process, 250 ms after the finish step was scheduled.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Default notice listener; it ignores the text.
     */
    private static final Unit discardNotice(String it) {
        return Unit.INSTANCE;
    }
}
