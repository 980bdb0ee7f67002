/*
 * Passes pad input, pause, shutdown and save-state requests from the frontend to the wwhd native
 * library. Buttons are kept as a bit mask in buttons, and stick directions as eight 0–1 magnitudes
 * in ls and rs. Every input change ends in push, which sends the whole pad state at once. Native
 * calls other than the one in close are skipped until onNativeStarted sets nativeUp, and
 * UnsatisfiedLinkError from them is swallowed. Saves and loads go through stateOp, which fires the
 * native request and then polls the native status text for the outcome.
 */
package com.sytanex.nebulos.core.wwhd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;

import org.wwhdrecomp.app.Native;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import unnamed.Failure;

public final class WwhdSession implements CoreSession, StateSlotProvider {
    private final WwhdActivity activity;
    private int buttons;
    /**
     * Volatile so that the write in onNativeStarted is seen by later reads made on other threads.
     */
    private volatile boolean nativeUp;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Per-direction magnitudes for the left and right stick, filled by injectAxis; push turns each
     * opposite pair into one signed axis value.
     */
    private final float[] ls = new float[4];
    private final float[] rs = new float[4];

    public WwhdSession(WwhdActivity activity) {
        this.activity = activity;
    }

    public static void finishTask(WwhdSession session) {
        close$lambda$1(session);
    }

    public static void killProcess() {
        close$lambda$2();
    }

    /**
     * Pushes the current pad state at once, so buttons and sticks recorded before start are not
     * lost.
     */
    public final void onNativeStarted() {
        this.nativeUp = true;
        push();
    }

    public final void releaseAll() {
        this.buttons = 0;
        ArraysKt.fill(this.ls, 0f, 0, this.ls.length);
        ArraysKt.fill(this.rs, 0f, 0, this.rs.length);
        push();
    }

    private final void call(Function0 action) {
        try {
            action.invoke();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public void pause() {
        if (this.nativeUp) {
            try {
                Native.setPaused(true);
            } catch (UnsatisfiedLinkError e) {
            }
        }
    }

    @Override
    public void resume() {
        if (this.nativeUp) {
            try {
                Native.setPaused(false);
            } catch (UnsatisfiedLinkError e) {
            }
        }
    }

    /**
     * Unlike pause, this calls setPaused without checking nativeUp. The task is then finished
     * after 250 ms and the process killed at 700 ms, so the finish always runs first.
     */
    @Override
    public void close() {
        try {
            Native.setPaused(true);
        } catch (UnsatisfiedLinkError e) {
        }
        this.main.postDelayed(() -> finishTask(this), 250L);
        this.main.postDelayed(WwhdSession::killProcess, 700L);
    }

    private static final void close$lambda$1(WwhdSession session) {
        if (!session.activity.isFinishing()) {
            session.activity.finishAndRemoveTask();
        }
    }

    private static final void close$lambda$2() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void injectButton(final Pad button, final boolean pressed) {
        int mask;
        switch (button) {
            case A:
                mask = 32768;
                break;
            case B:
                mask = 16384;
                break;
            case X:
                mask = 8192;
                break;
            case Y:
                mask = 4096;
                break;
            case L1:
                mask = 32;
                break;
            case R1:
                mask = 16;
                break;
            case L2:
                mask = 128;
                break;
            case R2:
                mask = 64;
                break;
            case START:
                mask = 8;
                break;
            case SELECT:
                mask = 4;
                break;
            case L3:
                mask = 262144;
                break;
            case R3:
                mask = 131072;
                break;
            case DPAD_UP:
                mask = 512;
                break;
            case DPAD_DOWN:
                mask = 256;
                break;
            case DPAD_LEFT:
                mask = 2048;
                break;
            case DPAD_RIGHT:
                mask = 1024;
                break;
            default:
                return;
        }
        // Clearing ANDs with the complement of the mask: with mask 32768, only that bit turns off
        // and other held buttons stay set.
        if (pressed) {
            this.buttons |= mask;
        } else {
            this.buttons &= mask ^ (-1);
        }
        push();
    }

    @Override
    public void injectAxis(final Pad axis, float value) {
        // Values are clamped to 0..1, so an out-of-range 1.4 is stored as 1.0 and a negative value
        // as 0.
        final float v = RangesKt.coerceIn(value, 0.0f, 1.0f);
        int ordinal = axis.ordinal();
        switch (ordinal) {
            // Ordinals 6 and 7 drive the same bits as L2 (128) and R2 (64) in injectButton, so
            // analog and digital input share one bit.
            case 6:
                setTrigger(128, v);
                return;
            case 7:
                setTrigger(64, v);
                return;
            default:
                switch (ordinal) {
                    case 16:
                        this.ls[0] = v;
                        break;
                    case 17:
                        this.ls[1] = v;
                        break;
                    case 18:
                        this.ls[2] = v;
                        break;
                    case 19:
                        this.ls[3] = v;
                        break;
                    case 20:
                        this.rs[0] = v;
                        break;
                    case 21:
                        this.rs[1] = v;
                        break;
                    case 22:
                        this.rs[2] = v;
                        break;
                    case 23:
                        this.rs[3] = v;
                        break;
                    default:
                        return;
                }
                push();
                return;
        }
    }

    // Analog triggers act as digital buttons past the half-way point.
    private final void setTrigger(int mask, float v) {
        // Returns without a push while the value stays on the same side of the threshold: going
        // from 0.3 to 0.4 sends nothing, while going from 0.4 to 0.6 sets the bit and pushes.
        boolean down = v >= 0.5f;
        boolean wasDown = (this.buttons & mask) != 0;
        if (down == wasDown) {
            return;
        }
        if (down) {
            this.buttons |= mask;
        } else {
            this.buttons &= mask ^ (-1);
        }
        push();
    }

    private final void push() {
        if (this.nativeUp) {
            try {
                // Each axis is one direction minus its opposite: with ls[3]=0.8 and ls[2]=0.2 the
                // first value is 0.6, and both fully held cancel to 0.
                Native.setPad(this.buttons, this.ls[3] - this.ls[2], this.ls[0] - this.ls[1], this.rs[3] - this.rs[2], this.rs[0] - this.rs[1]);
            } catch (UnsatisfiedLinkError e) {
            }
        }
    }

    @Override
    public boolean saveState(int slot) throws InterruptedException {
        return stateOp(slot, true);
    }

    @Override
    public boolean loadState(int slot) throws InterruptedException {
        return stateOp(slot, false);
    }

    // Requests the operation, then polls the native status message until it reports success or failure.
    private final boolean stateOp(final int slot, boolean save) throws InterruptedException {
        if (!this.nativeUp) {
            return false;
        }
        Object first;
        try {
            first = Native.saveStateMessage();
        } catch (Throwable e) {
            first = new Failure(e);
        }
        // The message present before the request is remembered so an old result is not taken as
        // this call's outcome; a failed read counts as empty.
        String before = (String) (first instanceof Failure ? "" : first);
        try {
            if (save) {
                Native.saveState(slot);
            } else {
                Native.loadState(slot);
            }
        } catch (UnsatisfiedLinkError e) {
        }
        final String ok = save ? "Saved to slot" : "Loaded slot";
        // Polls every 80 ms for at most 15 s on the calling thread, so the call blocks that long
        // when no conclusive message appears.
        long deadline = SystemClock.uptimeMillis() + 15000;
        while (SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(80L);
            Object next;
            try {
                next = Native.saveStateMessage();
            } catch (Throwable e) {
                next = new Failure(e);
            }
            String cur = (String) (next instanceof Failure ? "" : next);
            if (cur.length() == 0) {
                continue;
            }
            // A message still equal to the earlier non-empty one is skipped unless it starts with
            // the success prefix.
            if (cur.equals(before) && before.length() > 0 && !StringsKt.startsWith(cur, ok, false)) {
                continue;
            }
            if (StringsKt.startsWith(cur, ok, false)) {
                return true;
            }
            // Only these failure phrases end the wait early and are shown through notice; any
            // other text keeps polling until the deadline.
            if (StringsKt.contains(cur, "not saved", false) || StringsKt.contains(cur, "not loaded", false) || StringsKt.contains(cur, "cannot load", false) || StringsKt.contains(cur, "write failed", false)) {
                this.activity.notice$nebulos_api(cur);
                return false;
            }
        }
        // Running past the deadline is reported as failure.
        return false;
    }

    @Override
    public SlotInfo slotInfo(int slot) {
        if (!this.nativeUp) {
            // Before the native side is up, every slot is reported as unused.
            return new SlotInfo(slot, false, 0L, null, 12, null);
        }
        Object result;
        try {
            result = Native.saveSlotInfo(slot);
        } catch (Throwable e) {
            result = new Failure(e);
        }
        String[] it = (String[]) (result instanceof Failure ? null : result);
        // A slot counts as used only when the first element of the native array is exactly "1"; a
        // null, empty or failed result means unused.
        boolean used = it != null && it.length != 0 && Intrinsics.areEqual(it[0], "1");
        return new SlotInfo(slot, used, 0L, null, 12, null);
    }
}
