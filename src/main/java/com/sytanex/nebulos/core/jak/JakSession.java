package com.sytanex.nebulos.core.jak;

import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

/**
 * Session for Jak and Daxter (OpenGOAL). The game keeps its own saves, so Nebulos
 * savestates are not supported: [saveState]/[loadState] only show a notice explaining that.
 */
public final class JakSession implements CoreSession, StateSupport, StateSlotProvider {
    /**
     * Every native command goes through call(), so a missing native library turns it into a no-op
     * instead of a crash.
     */
    private final JakActivity activity;
    /**
     * Bound to the main looper, so the delayed finish and process kill in close() run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Per-direction stick deflections, combined into axes by JakInput.stick. */
    private final float[] dirs = new float[8]; // 0=ls_up 1=ls_down 2=ls_left 3=ls_right 4=rs_up 5=rs_down 6=rs_left 7=rs_right

    public JakSession(JakActivity activity) {
        this.activity = activity;
    }

    // ---- lifecycle -------------------------------------------------------------

    @Override
    public void pause() {
        call(() -> { JakNative.nativeSetPaused(true); return null; });
    }

    @Override
    public void resume() {
        call(() -> { JakNative.nativeSetPaused(false); return null; });
    }

    @Override
    public void close() {
        // Held inputs are released before pausing. The process kill is posted regardless of
        // whether finishing happens, so close() always ends the process about 600 ms later.
        call(() -> { JakNative.nativeReleaseAll(); return null; });
        call(() -> { JakNative.nativeSetPaused(true); return null; });
        // Finish the activity shortly after, then kill the process.
        main.postDelayed(() -> {
            // Skips a second finish if the activity is already closing.
            if (!activity.isFinishing()) activity.finishAndRemoveTask();
        }, 250);
        main.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 600);
    }

    // ---- input ------------------------------------------------------------------

    @Override
    public void injectButton(Pad pad, boolean pressed) {
        Integer id = JakInput.INSTANCE.button(pad);
        // Pads without a button id are dropped and no native call is made.
        if (id != null) call(() -> { JakNative.nativeButton(id, pressed); return null; });
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        // Clamped once here, so stored deflections and trigger values always stay in 0..1.
        float v = RangesKt.coerceIn(value, 0f, 1f);
        call(() -> {
            switch (pad) {
                // Each direction keeps its own slot, and the axis is recomputed from both slots.
                // Releasing one side therefore leaves the opposite deflection intact.
                case LS_LEFT: dirs[2] = v; sendLeftX(); break;
                case LS_RIGHT: dirs[3] = v; sendLeftX(); break;
                case LS_UP: dirs[0] = v; sendLeftY(); break;
                case LS_DOWN: dirs[1] = v; sendLeftY(); break;
                case RS_LEFT: dirs[6] = v; sendRightX(); break;
                case RS_RIGHT: dirs[7] = v; sendRightX(); break;
                case RS_UP: dirs[4] = v; sendRightY(); break;
                case RS_DOWN: dirs[5] = v; sendRightY(); break;
                // Trigger values are not stored, and each update is sent directly.
                case L2: JakNative.nativeAxis(JakInput.AXIS_LTRIG, JakInput.INSTANCE.trigger(v)); break;
                case R2: JakNative.nativeAxis(JakInput.AXIS_RTRIG, JakInput.INSTANCE.trigger(v)); break;
                default: break;
            }
            return null;
        });
    }

    private void sendLeftX() { JakNative.nativeAxis(JakInput.AXIS_LEFTX, JakInput.INSTANCE.stick(dirs[2], dirs[3])); }
    private void sendLeftY() { JakNative.nativeAxis(JakInput.AXIS_LEFTY, JakInput.INSTANCE.stick(dirs[0], dirs[1])); }
    private void sendRightX() { JakNative.nativeAxis(JakInput.AXIS_RIGHTX, JakInput.INSTANCE.stick(dirs[6], dirs[7])); }
    private void sendRightY() { JakNative.nativeAxis(JakInput.AXIS_RIGHTY, JakInput.INSTANCE.stick(dirs[4], dirs[5])); }

    /**
     * Swallows a missing native symbol so it never turns into a hard Java crash.
     */
    private void call(Function0 block) {
        // Only UnsatisfiedLinkError is absorbed, and the requested change is lost. Any other
        // throwable from the block still propagates.
        try { block.invoke(); } catch (UnsatisfiedLinkError e) { }
    }

    // ---- game save / load (the game's own saves, never Nebulos's) ---------

    @Override public boolean saveState(int slot) { activity.notice(getStateUnavailableReason()); return false; }
    /**
     * Like saveState, this shows the notice and always returns false, ignoring the slot number.
     */
    @Override public boolean loadState(int slot) { activity.notice(getStateUnavailableReason()); return false; }

    /** No Nebulos savestate for Jak; this explains the game's own saves instead. */
    @Override public String getStateUnavailableReason() {
        return "Jak and Daxter (OpenGOAL) uses the game's own saves.";
    }

    // Slots are always reported unused.
    @Override public SlotInfo slotInfo(int slot) { return new SlotInfo(slot, false, 0L, null); }

}
