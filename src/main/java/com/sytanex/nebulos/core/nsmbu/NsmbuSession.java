/*
 * Turns launcher input and lifecycle calls into calls on NsmbuActivity's native methods for the
 * NSMBU port. Held buttons are kept as a bitmask and analog values as direction and trigger
 * arrays. Every change resends the whole pad through send() while this object's lock is held.
 * Pause and resume toggle the native pause after held input is dropped, and save states are
 * refused with a notice. close() releases input, finishes the activity after 250 ms, then stops
 * native code and kills the process after 500 ms.
 */
package com.sytanex.nebulos.core.nsmbu;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Session for the native NSMBU port; input and lifecycle are forwarded to
 * {@link NsmbuActivity}.
 */
public final class NsmbuSession implements CoreSession, StateSlotProvider, StateSupport {

    private final NsmbuActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final float[] dirs = new float[8]; // LS UDLR, RS UDLR
    private final float[] triggers = new float[2];
    /**
     * Bitmask of held digital buttons, with bit numbers chosen in injectButton; the whole mask is
     * sent on every change.
     */
    private int buttons;

    /**
     * Written by pause, resume and close, and read through getPaused and getClosing; volatile so
     * other threads see the latest value without taking the lock.
     */
    private volatile boolean paused, closing;

    /** Receives session notices; defaults to a no-op. */
    private Function1<String, Unit> onNotice = s -> Unit.INSTANCE;

    public NsmbuSession(NsmbuActivity activity) {
        this.activity = activity;
    }

    public Function1<String, Unit> getOnNotice() { return onNotice; }

    public void setOnNotice(Function1<String, Unit> cb) { onNotice = cb; }

    /** Runs a native call, ignoring a missing native library. */
    private void call(Function0 native_call) {
        try {
            native_call.invoke();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    // Each stick axis is the positive direction minus the negative one.
    private void send() {
        // Example: LS right 0.8 and left 0.2 give x = 0.6, and LS up 1 with down 0 gives y = -1,
        // so up is negative. Triggers pass through unchanged, and a missing native library turns
        // the call into a no-op.
        try {
            activity.nativePad(
                    buttons,
                    dirs[3] - dirs[2], dirs[1] - dirs[0],
                    dirs[7] - dirs[6], dirs[5] - dirs[4],
                    triggers[0], triggers[1]);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Clears every held button, direction and trigger, then sends the neutral pad once so nothing
     * stays pressed across pause or close.
     */
    public synchronized void releaseAll() {
        buttons = 0;
        ArraysKt.fill(dirs, 0f, 0, dirs.length);
        ArraysKt.fill(triggers, 0f, 0, triggers.length);
        send();
    }

    @Override
    public void injectButton(Pad pad, boolean down) {
        synchronized (this) {
            // Bits 6 and 7 are not assigned here. Example: holding A and then START gives buttons
            // = 2 | 512 = 514. L2 and R2 act digitally here, driving the trigger to full or zero,
            // and other pads are ignored.
            switch (pad) {
                case A: toggle(1, down); return;
                case B: toggle(0, down); return;
                case X: toggle(3, down); return;
                case Y: toggle(2, down); return;
                case L1: toggle(4, down); return;
                case R1: toggle(5, down); return;
                case SELECT: toggle(8, down); return;
                case START: toggle(9, down); return;
                case L3: toggle(10, down); return;
                case R3: toggle(11, down); return;
                case DPAD_UP: toggle(12, down); return;
                case DPAD_DOWN: toggle(13, down); return;
                case DPAD_LEFT: toggle(14, down); return;
                case DPAD_RIGHT: toggle(15, down); return;
                case L2: triggers[0] = down ? 1f : 0f; send(); return;
                case R2: triggers[1] = down ? 1f : 0f; send(); return;
                default: return;
            }
        }
    }

    @Override
    public synchronized void injectAxis(Pad pad, float position) {
        // Input is clamped before it is stored, so 1.4 becomes 1 and -0.3 becomes 0. Pads that are
        // not listed return without sending.
        float v = RangesKt.coerceIn(position, 0f, 1f);
        switch (pad) {
            case LS_UP: dirs[0] = v; break;
            case LS_DOWN: dirs[1] = v; break;
            case LS_LEFT: dirs[2] = v; break;
            case LS_RIGHT: dirs[3] = v; break;
            case RS_UP: dirs[4] = v; break;
            case RS_DOWN: dirs[5] = v; break;
            case RS_LEFT: dirs[6] = v; break;
            case RS_RIGHT: dirs[7] = v; break;
            case L2: triggers[0] = v; break;
            case R2: triggers[1] = v; break;
            default: return;
        }
        send();
    }

    private void toggle(int bit, boolean down) {
        // Sets or clears only the given bit and leaves the rest as they are. A repeated press of
        // the same bit changes nothing but is still resent.
        buttons = down ? buttons | (1 << bit) : buttons & ~(1 << bit);
        send();
    }

    /** Releases all input, then pauses the native side. */
    @Override
    public void pause() {
        paused = true;
        releaseAll();
        try {
            // Runs after releaseAll, so the native side is paused while holding a neutral pad.
            activity.nativePause(true);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void resume() {
        paused = false;
        try {
            activity.nativePause(false);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Save states are not supported; every slot is reported empty. */
    @Override
    public SlotInfo slotInfo(int slot) {
        return new SlotInfo(slot, false, 0, null);
    }

    @Override
    public boolean saveState(int slot) {
        // Reports the reason through onNotice, which stays a no-op until setOnNotice replaces it,
        // and then fails.
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public boolean loadState(int slot) {
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public String getStateUnavailableReason() {
        return NsmbuCore.STATE_UNAVAILABLE_REASON;
    }

    /**
     * Releases all input, finishes the activity, then stops the native side and
     * kills the process.
     */
    @Override
    public void close() {
        closing = true;
        releaseAll();
        // Both tasks are posted to the main looper. The activity is finished at 250 ms, and
        // nativeStop and the process kill then run together at 500 ms.
        main.postDelayed(() -> {
            if (!activity.isFinishing()) {
                activity.finishAndRemoveTask();
            }
        }, 250);
        main.postDelayed(() -> {
            try {
                activity.nativeStop();
            } catch (UnsatisfiedLinkError ignored) {
            }
            Process.killProcess(Process.myPid());
        }, 500);
    }

    public boolean getClosing() {
        return closing;
    }

    public boolean getPaused() {
        return paused;
    }
}
