/*
 * Routes pad input, pause state and teardown from the host to the native SotC core through
 * SotcNative's static calls. Stick directions are not sent one by one: each is stored in dirs and
 * then combined with its opposite to produce one signed axis value per stick. Analog triggers are
 * turned into button presses. Save and load requests are refused with a notice, and every slot
 * reports the same fixed SlotInfo. close posts its finish and process-kill steps to the main
 * looper, so the activity reference must still be usable when they run.
 */
package com.sytanex.nebulos.core.sotc;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/**
 * CoreSession for the SotC core. Thin: every method forwards straight to the JNI, ignoring
 * calls while the native library is not loaded. Save states are not supported.
 */
public final class SotcSession implements CoreSession, StateSlotProvider, StateSupport {
    /**
     * Bound to the main looper so that close's delayed finish and kill run on the UI thread,
     * whatever thread calls close.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String stateUnavailableReason = "Shadow of the Colossus (Celosia) uses the game's own saves.";

    /** Cached axes so a single-axis event sends the pair's current combination. */
    private final float[] dirs = new float[8];

    public SotcSession(SotcActivity activity) {
        this.activity = activity;
    }

    private final SotcActivity activity;

    @Override
    public void injectButton(Pad pad, boolean down) {
        // A pad that SotcInput maps to no button id gives null and is dropped without reaching
        // native code.
        Integer id = SotcInput.INSTANCE.button(pad);
        if (id == null) return;
        try {
            SotcNative.nativeButton(id.intValue(), down);
        } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        // Each direction half is stored as a magnitude between 0 and 1. For example, 1.3 becomes 1
        // and -0.2 becomes 0.
        float v = RangesKt.coerceIn(value, 0f, 1f);
        try {
            // Slots 0 to 3 hold left-stick up, down, left and right; slots 4 to 7 hold the same
            // for the right stick. Each update resends the whole axis from both halves, so
            // releasing LS_LEFT while LS_RIGHT is held still reports the right push.
            switch (pad) {
                case LS_UP:
                    dirs[0] = v;
                    sendLeftStickY();
                    break;
                case LS_DOWN:
                    dirs[1] = v;
                    sendLeftStickY();
                    break;
                case LS_LEFT:
                    dirs[2] = v;
                    sendLeftStickX();
                    break;
                case LS_RIGHT:
                    dirs[3] = v;
                    sendLeftStickX();
                    break;
                case RS_UP:
                    dirs[4] = v;
                    sendRightStickY();
                    break;
                case RS_DOWN:
                    dirs[5] = v;
                    sendRightStickY();
                    break;
                case RS_LEFT:
                    dirs[6] = v;
                    sendRightStickX();
                    break;
                case RS_RIGHT:
                    dirs[7] = v;
                    sendRightStickX();
                    break;
                // Triggers are sent as buttons and are not cached. Only a value strictly above
                // TRIGGER_ON counts as pressed, so a value exactly at the threshold sends a
                // release.
                case L2:
                    SotcNative.nativeButton(SotcInput.L2, v > SotcInput.TRIGGER_ON);
                    break;
                case R2:
                    SotcNative.nativeButton(SotcInput.R2, v > SotcInput.TRIGGER_ON);
                    break;
                default:
                    // Non-axis pads ignore the axis call.
                    break;
            }
        } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
    }

    @Override
    public void pause() {
        try {
            SotcNative.nativeSetPaused(true);
        } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
    }

    @Override
    public void resume() {
        try {
            SotcNative.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
    }

    /** Teardown: release inputs and unpause, then finish the activity after 250ms and kill the
     *  process after 600ms. */
    @Override
    public void close() {
        // Release and unpause each have their own try block, so a missing library in the first
        // call does not skip the second. Both run before the delayed posts are queued.
        try {
            SotcNative.nativeReleaseAll();
        } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
        try {
            SotcNative.nativeSetPaused(false);
        } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
        // The isFinishing check avoids finishing a second time when the activity is already
        // closing. The kill at 600ms ends the process even if the finish has not completed.
        main.postDelayed(() -> { if (!activity.isFinishing()) activity.finishAndRemoveTask(); }, 250L);
        main.postDelayed(() -> Process.killProcess(Process.myPid()), 600L);
    }

    // -- StateSupport --------------------------------------------------------
    @Override
    public boolean saveState(int slot) {
        // Nothing is written. The user sees the fixed reason through the activity, and false tells
        // the caller that the save failed.
        activity.notice(getStateUnavailableReason());
        return false;
    }

    @Override
    public boolean loadState(int slot) {
        activity.notice(getStateUnavailableReason());
        return false;
    }

    @Override
    public String getStateUnavailableReason() {
        return stateUnavailableReason;
    }

    // -- StateSlotProvider ---------------------------------------------------
    @Override
    public SlotInfo slotInfo(int slot) {
        // Every slot gets the same constant values apart from its number, whatever is on disk.
        return new SlotInfo(slot, false, 0L, null);
    }

    // -- axis mix helpers ----------------------------------------------------
    private final void sendLeftStickX() {
        // Left X combines indices 2 (left) and 3 (right); left Y combines 0 (up) and 1 (down).
        SotcNative.nativeAxis(SotcInput.AXIS_LX, SotcInput.INSTANCE.axis(dirs[2], dirs[3]));
    }

    private final void sendLeftStickY() {
        SotcNative.nativeAxis(SotcInput.AXIS_LY, SotcInput.INSTANCE.axis(dirs[0], dirs[1]));
    }

    // Right-stick axes are sent inverted.
    private final void sendRightStickX() {
        // Right X reads indices 6 and 7, and right Y reads 4 and 5. The minus sign flips the sign
        // of whatever SotcInput.axis returns.
        SotcNative.nativeAxis(SotcInput.AXIS_RX, -SotcInput.INSTANCE.axis(dirs[6], dirs[7]));
    }

    private final void sendRightStickY() {
        SotcNative.nativeAxis(SotcInput.AXIS_RY, -SotcInput.INSTANCE.axis(dirs[4], dirs[5]));
    }

    private final void call(Function0 block) {
        try { block.invoke(); } catch (UnsatisfiedLinkError ignored) { /* lib not loaded — no-op */ }
    }
}
