package com.sytanex.nebulos.core.tphd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import unnamed.HashUtil;
import unnamed.PadCodeMapper;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Twilight Princess HD recomp session: forwards pad input to the native game, reports
 * that save states are unavailable, and ends the whole process on close.
 */
public final class TphdSession implements CoreSession, StateSlotProvider, StateSupport {

    private final Activity activity;

    /** Notice shown whenever a state save or load is requested. */
    private final String stateUnavailableReason;

    /**
     * By default notices are discarded until setOnNotice replaces this.
     */
    private Function1<String, Unit> onNotice = notice -> ignoreNotice(notice);

    private final Function1<Pad, Integer> face;

    public TphdSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        this.face = face;
    }

    /**
     * Runs the delayed close steps on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Analog directions in normalised pressure (index bases:
     *  0/1 LS up/down, 2/3 LS left/right, 4/5 RS up/down, 6/7 RS left/right). */
    private final float[] dirs = new float[8];

    @Override public String getStateUnavailableReason() { return stateUnavailableReason; }

    public final Function1<String, Unit> getOnNotice() { return onNotice; }

    public final void setOnNotice(Function1<String, Unit> onNotice) { this.onNotice = onNotice; }

    /** Default face mapping: A/B and X/Y swap places, the rest uses the engine's indices. */
    private static Integer defaultFace(Pad pad) {
        switch (pad) {
            case A: return 1;
            case B: return 0;
            case X: return 3;
            case Y: return 2;
            default: return PadCodeMapper.map(pad);
        }
    }

    /** Combines the pressures of the two opposite directions of one axis into a stick value. */
    private static final int normAxis(float first, float second) { return RangesKt.coerceIn((int) HashUtil.mapRange(first, 0.0f, 1.0f, RangesKt.coerceIn(second, 0.0f, 1.0f), 32767.0f), -32768, 32767); }

    /** Sends the left stick's X axis from its left/right pressures. */
    private final void updateLeftStickX(int base) { TphdPad.nativeAxis(0, normAxis(dirs[base + 2], dirs[base + 3])); }

    /** Sends the left stick's Y axis from its up/down pressures. */
    private final void updateLeftStickY(int base) { TphdPad.nativeAxis(1, normAxis(dirs[base], dirs[base + 1])); }

    /** Sends a button by its engine index from the face mapping; buttons without one are ignored. */
    @Override
    public void injectButton(Pad button, boolean pressed) {
        Integer idx = face.invoke(button);
        if (idx != null) {
            // A glue library that never loaded makes input a no-op instead of a crash.
            try { TphdPad.nativeButton(idx, pressed); } catch (UnsatisfiedLinkError ignored) {}
        }
    }

    /** Triggers go to axes 4/5; stick directions are combined per axis. */
    @Override public void injectAxis(Pad axis, float value) {
        // Any input value outside 0..1 is clamped first.
        float clamped = RangesKt.coerceIn(value, 0.0f, 1.0f);
        try {
            switch (axis) {
                // A trigger maps 0..1 onto -32768..32767: 0 gives -32768, 1 gives 32767, and 0.5
                // gives -0.5, which truncates to 0.
                case L2: TphdPad.nativeAxis(4, (int) (RangesKt.coerceIn(clamped, 0.0f, 1.0f) * 65535.0f - 32768.0f)); break;
                case R2: TphdPad.nativeAxis(5, (int) (RangesKt.coerceIn(clamped, 0.0f, 1.0f) * 65535.0f - 32768.0f)); break;
                // Each direction stores its pressure and resends the combined axis, so releasing
                // one side keeps the opposite one. The left stick uses axes 0/1 and the right
                // stick axes 2 (X) and 3 (Y).
                case LS_UP: dirs[0] = clamped; updateLeftStickY(0); break;
                case LS_DOWN: dirs[1] = clamped; updateLeftStickY(0); break;
                case LS_LEFT: dirs[2] = clamped; updateLeftStickX(0); break;
                case LS_RIGHT: dirs[3] = clamped; updateLeftStickX(0); break;
                case RS_UP: dirs[4] = clamped; TphdPad.nativeAxis(3, normAxis(dirs[4], dirs[5])); break;
                case RS_DOWN: dirs[5] = clamped; TphdPad.nativeAxis(3, normAxis(dirs[4], dirs[5])); break;
                case RS_LEFT: dirs[6] = clamped; TphdPad.nativeAxis(2, normAxis(dirs[6], dirs[7])); break;
                case RS_RIGHT: dirs[7] = clamped; TphdPad.nativeAxis(2, normAxis(dirs[6], dirs[7])); break;
                // Other pads carry no axis here.
                default: return;
            }
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Always fails after showing the notice; there are no save states.
     */
    @Override
    public boolean saveState(int slot) {
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    /**
     * Always fails after showing the notice, as saveState does.
     */
    @Override
    public boolean loadState(int slot) {
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    /**
     * Every slot is reported empty.
     */
    @Override public SlotInfo slotInfo(int slot) { return new SlotInfo(slot, false, 0L, null, 12, null); }

    @Override
    public void close() {
        // Release held buttons, then finish the task and finally kill the process.
        try { TphdPad.nativeReleaseAll(); } catch (UnsatisfiedLinkError ignored) {}
        // The task is finished at 250 ms and the process killed at 500 ms, so the finish runs
        // before the kill.
        main.postDelayed(() -> finishActivity(this), 250L);
        main.postDelayed(() -> killProcess(), 500L);
    }

    private static void finishActivity(TphdSession session) {
        // Does nothing if the activity is already finishing.
        if (!session.activity.isFinishing()) {
            session.activity.finishAndRemoveTask();
        }
    }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Runs a native call, ignoring a glue library that never loaded. */
    private void call(Function0 action) {
        try { action.invoke(); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Releases everything so no button stays held while paused.
     */
    @Override public void pause() { try { TphdPad.nativeReleaseAll(); } catch (UnsatisfiedLinkError ignored) {} }

    @Override public void resume() {}

    private static Unit ignoreNotice(String text) { return Unit.INSTANCE; }

    /** Uses the default face mapping when bit 4 of {@code defaults} is set. */
    public TphdSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face, int defaults, DefaultConstructorMarker marker) {
        // The check is on mask 4 of defaults; when it is set, the passed face is ignored.
        this(activity, stateUnavailableReason, (defaults & 4) != 0 ? pad -> defaultFace(pad) : face);
    }

    /** The default face mapping. */
    public TphdSession(Activity activity, String stateUnavailableReason) {
        this(activity, stateUnavailableReason, null, 4, null);
    }
}
