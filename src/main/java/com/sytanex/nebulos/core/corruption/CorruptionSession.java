/*
 * Runs a game session that forwards controller input to the native pad through CorruptionPad.
 * Buttons pass through a face mapping, while eight directional stick halves become four signed
 * stick axes, and L2 and R2 become two trigger axes. Save states are refused: every slot reports
 * the same fixed info, and loadState and saveState only pass the unavailable reason to onNotice
 * and return false. Every native call goes through call(), and close() schedules the finishing of
 * the task and then the killing of the process on the main looper.
 */
package com.sytanex.nebulos.core.corruption;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import unnamed.HashUtil;
import kotlin.ranges.RangesKt;
import unnamed.PadCodeMapper;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class CorruptionSession implements CoreSession, StateSlotProvider, StateSupport {

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This function returns the native button index for a Pad, or null to drop the event;
     * injectButton depends on that contract.
     */
    private final Function1<Pad, Integer> face;
    /**
     * The no-op default lets loadState and saveState invoke it before any listener is set.
     */
    private Function1<String, Unit> onNotice = notice -> Unit.INSTANCE;
    /**
     * Slots 0 to 3 hold the left stick's up, down, left and right, and slots 4 to 7 the right
     * stick's, each clamped to 0..1. Keeping both halves lets each axis be rebuilt from both of
     * its directions.
     */
    private final float[] dirs = new float[8];

    /* Bit 4 of defaults selects the standard face-button mapping. */
    public CorruptionSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face,
            int defaults, DefaultConstructorMarker marker) {
        // When bit 4 is set, the face argument is ignored entirely, which is why the two-argument
        // constructor can pass null.
        this(activity, stateUnavailableReason,
                (defaults & 4) != 0 ? (Function1<Pad, Integer>) pad -> defaultFace(pad) : face);
    }

    public CorruptionSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        this.face = face;
    }

    private final String stateUnavailableReason;

    /**
     * A, B, X and Y go to native buttons 0–3, and everything else goes to PadCodeMapper.map. A null
     * result drops the press.
     */
    private static Integer defaultFace(Pad pad) {
        switch (pad) {
            case A:
                return 0;
            case B:
                return 1;
            case X:
                return 2;
            case Y:
                return 3;
            default:
                return PadCodeMapper.map(pad);
        }
    }

    @Override
    public void resume() {}

    @Override
    public void pause() {
        // Pausing asks the native side to release all inputs, and resume does nothing, so input
        // returns only with new events.
        call(() -> {
            CorruptionPad.nativeReleaseAll();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void close() {
        call(() -> {
            CorruptionPad.nativeReleaseAll();
            return Unit.INSTANCE;
        });
        // Finish the task first, then end the process shortly after.
        main.postDelayed(this::finishActivity, 250);
        main.postDelayed(CorruptionSession::killProcess, 500);
    }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private final void finishActivity() {
        // The isFinishing check skips a second finish request if the activity is already
        // finishing.
        if (!activity.isFinishing()) activity.finishAndRemoveTask();
    }

    public Function1<String, Unit> getOnNotice() {
        return onNotice;
    }

    public void setOnNotice(Function1<String, Unit> transform) {
        onNotice = transform;
    }

    @Override
    public String getStateUnavailableReason() {
        return stateUnavailableReason;
    }

    @Override
    public SlotInfo slotInfo(int slot) {
        // Apart from the slot number, all slots get identical values, in line with loadState and
        // saveState never succeeding.
        return new SlotInfo(slot, false, 0L, null, 12, null);
    }

    @Override
    public boolean loadState(int slot) {
        // The slot number is ignored, and the only effect is the notice.
        this.onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public boolean saveState(int slot) {
        this.onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public void injectButton(Pad button, boolean down) {
        Integer code = face.invoke(button);
        if (code != null) {
            // Unboxing here gives the lambda an effectively final int to capture.
            int index = code;
            call(() -> {
                CorruptionPad.nativeButton(index, down);
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void injectAxis(Pad axis, float value) {
        // Input is clamped first, so 1.3 becomes 1 and -0.2 becomes 0.
        float v = RangesKt.coerceIn(value, 0f, 1f);
        call(() -> {
            switch (axis) {
                case L2:
                    // The formula maps 0 to -32768 and 1 to 32767. For 0.5, 32767.5 - 32768 =
                    // -0.5, which truncates to 0.
                    CorruptionPad.nativeAxis(4, (int) (RangesKt.coerceIn(v, 0f, 1f) * 65535f - 32768f));
                    break;
                case R2:
                    CorruptionPad.nativeAxis(5, (int) (RangesKt.coerceIn(v, 0f, 1f) * 65535f - 32768f));
                    break;
                case LS_UP:
                    // Each half stores its value and then rebuilds the whole axis from both
                    // halves, so releasing one direction still keeps the other's value.
                    dirs[0] = v;
                    ly(0);
                    break;
                case LS_DOWN:
                    dirs[1] = v;
                    ly(0);
                    break;
                case LS_LEFT:
                    dirs[2] = v;
                    lx(0);
                    break;
                case LS_RIGHT:
                    dirs[3] = v;
                    lx(0);
                    break;
                case RS_UP:
                    dirs[4] = v;
                    ry();
                    break;
                case RS_DOWN:
                    dirs[5] = v;
                    ry();
                    break;
                case RS_LEFT:
                    dirs[6] = v;
                    rx();
                    break;
                case RS_RIGHT:
                    dirs[7] = v;
                    rx();
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * With i = 0 this reads slots 2 and 3, the left and right halves. Whatever HashUtil.remap
     * returns is truncated to int and clamped to -32768..32767 before it reaches native axis 0.
     */
    private void lx(int i) {
        CorruptionPad.nativeAxis(0, RangesKt.coerceIn(
                (int) HashUtil.remap(dirs[i + 2], 0f, 1f, RangesKt.coerceIn(dirs[i + 3], 0f, 1f), 32767f),
                -32768, 32767));
    }

    /**
     * With i = 0 this reads slots 0 and 1, the up and down halves, and sends the clamped result to
     * native axis 1.
     */
    private void ly(int i) {
        CorruptionPad.nativeAxis(1, RangesKt.coerceIn(
                (int) HashUtil.remap(dirs[i], 0f, 1f, RangesKt.coerceIn(dirs[i + 1], 0f, 1f), 32767f),
                -32768, 32767));
    }

    /**
     * This uses slots 6 and 7 for native axis 2, clamped like lx.
     */
    private void rx() {
        CorruptionPad.nativeAxis(2, RangesKt.coerceIn(
                (int) HashUtil.remap(dirs[6], 0f, 1f, RangesKt.coerceIn(dirs[7], 0f, 1f), 32767f),
                -32768, 32767));
    }

    /**
     * This uses slots 4 and 5 for native axis 3, clamped like ly.
     */
    private void ry() {
        CorruptionPad.nativeAxis(3, RangesKt.coerceIn(
                (int) HashUtil.remap(dirs[4], 0f, 1f, RangesKt.coerceIn(dirs[5], 0f, 1f), 32767f),
                -32768, 32767));
    }

    /* A missing native library surfaces as an UnsatisfiedLinkError (an Error,
       not an Exception) on a JNI call; the session ignores it. */
    private void call(Function0 body) {
        try {
            body.invoke();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** The default face mapping. */
    public CorruptionSession(Activity activity, String stateUnavailableReason) {
        // Passing defaults 4 with a null face makes the four-argument constructor substitute
        // defaultFace. The marker argument is never read.
        this(activity, stateUnavailableReason, null, 4, null);
    }
}
