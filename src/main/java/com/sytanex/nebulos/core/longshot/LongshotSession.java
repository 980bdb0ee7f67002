/*
 * Turns launcher pad events into native pad calls. Buttons pass through the face mapping to a
 * code, and triggers become a signed 16-bit value. Each stick direction's magnitude is kept in
 * dirs, so both opposite directions are combined into one axis value. pause and close release all
 * native input, and close then finishes the activity and kills the process on main-thread timers.
 */
package com.sytanex.nebulos.core.longshot;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import unnamed.HashUtil;
import unnamed.PadCodeMapper;

// The Longshot CoreSession: forwards pad input to the native side. Save states are not
// available and only show a notice. Native calls ignore UnsatisfiedLinkError.
public final class LongshotSession implements CoreSession, StateSlotProvider, StateSupport {

    private final Activity activity;
    private final String stateUnavailableReason;
    /**
     * Returns the native button code for a pad, or null to drop the press.
     */
    private final Function1<Pad, Integer> face;
    /**
     * Bound to the main looper, so close's delayed steps run on the main thread whatever thread
     * calls close.
     */
    private final Handler main;
    private Function1<String, Unit> onNotice;
    /**
     * Holds the last magnitude, 0 to 1, for each stick direction: indices 0-3 are left stick up,
     * down, left, right, and 4-7 are the same for the right stick.
     */
    private final float[] dirs;

    public LongshotSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        this.face = face;
        this.main = new Handler(Looper.getMainLooper());
        this.onNotice = LongshotSession::ignoreNotice;
        this.dirs = new float[8];
    }

    // Bit 4 of defaults selects the default face mapping.
    public LongshotSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face, int defaults, DefaultConstructorMarker marker) {
        // When the mask has 4 set, the face argument is ignored and mapPadToButton is used; the
        // two-argument constructor passes null and 4 this way.
        this(activity, stateUnavailableReason, (defaults & 4) != 0 ? LongshotSession::mapPadToButton : face);
    }

    /** The default face mapping. */
    public LongshotSession(Activity activity, String stateUnavailableReason) {
        this(activity, stateUnavailableReason, null, 4, null);
    }

    public static Integer mapPadToButton(Pad pad) {
        // A gives 1, B gives 0, X gives 3 and Y gives 2; every other pad goes to PadCodeMapper.
        switch (pad) {
            case A:
                return 1;
            case B:
                return 0;
            case X:
                return 3;
            case Y:
                return 2;
            default:
                return PadCodeMapper.map(pad);
        }
    }

    public static Unit ignoreNotice(String message) {
        return Unit.INSTANCE;
    }

    public static void finishActivity(LongshotSession session) {
        // An activity that is already finishing, for example from an earlier close, is left alone.
        if (!session.activity.isFinishing()) {
            session.activity.finishAndRemoveTask();
        }
    }

    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private final void call(Function0 block) {
        try {
            block.invoke();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public final Function1<String, Unit> getOnNotice() {
        return this.onNotice;
    }

    public final void setOnNotice(Function1<String, Unit> transform) {
        this.onNotice = transform;
    }

    @Override
    public String getStateUnavailableReason() {
        return this.stateUnavailableReason;
    }

    @Override
    public void injectButton(Pad pad, boolean pressed) {
        Integer code = this.face.invoke(pad);
        // A null code means the pad has no button, so nothing is sent.
        if (code != null) {
            int button = code.intValue();
            try {
                LongshotPad.nativeButton(button, pressed);
            } catch (UnsatisfiedLinkError e) {
            }
        }
    }

    @Override
    public void injectAxis(Pad pad, float magnitude) {
        // Magnitudes outside 0 to 1 are clamped first, so 1.4 is stored and sent as 1.
        float clamped = RangesKt.coerceIn(magnitude, 0.0f, 1.0f);
        try {
            switch (pad) {
                case L2:
                    // Triggers map 0..1 to the signed 16-bit range: 0 gives -32768, 1 gives 32767,
                    // and 0.5 gives -0.5, which the int cast truncates to 0.
                    LongshotPad.nativeAxis(4, (int) ((RangesKt.coerceIn(clamped, 0.0f, 1.0f) * 65535.0f) + -32768.0f));
                    return;
                case R2:
                    LongshotPad.nativeAxis(5, (int) ((RangesKt.coerceIn(clamped, 0.0f, 1.0f) * 65535.0f) + -32768.0f));
                    return;
                case LS_UP:
                    // Each direction updates only its own slot, and the axis is rebuilt from both
                    // opposite slots, so releasing up while down is held keeps the down value.
                    this.dirs[0] = clamped;
                    pushLeftStickY(0);
                    return;
                case LS_DOWN:
                    this.dirs[1] = clamped;
                    pushLeftStickY(0);
                    return;
                case LS_LEFT:
                    this.dirs[2] = clamped;
                    pushLeftStickX(0);
                    return;
                case LS_RIGHT:
                    this.dirs[3] = clamped;
                    pushLeftStickX(0);
                    return;
                case RS_UP:
                    this.dirs[4] = clamped;
                    pushRightStickY();
                    return;
                case RS_DOWN:
                    this.dirs[5] = clamped;
                    pushRightStickY();
                    return;
                case RS_LEFT:
                    this.dirs[6] = clamped;
                    pushRightStickX();
                    return;
                case RS_RIGHT:
                    this.dirs[7] = clamped;
                    pushRightStickX();
                    return;
                default:
                    return;
            }
        } catch (UnsatisfiedLinkError e) {
        }
    }

    // Combine a pair of opposite stick directions into one axis value, clamped to the native
    // signed 16-bit stick range.
    private static final float STICK_SCALE = 32767f;
    private static final int STICK_MIN = -32768;
    private static final int STICK_MAX = 32767;

    private final void pushLeftStickX(int index) {
        float[] dirs = this.dirs;
        // Native axis 0 is left X, built from left (dirs 2) and right (dirs 3), and axes 1 to 3
        // follow the same pattern for left Y and right X and Y. The blendAxis result is cast to
        // int and clamped to -32768..32767.
        LongshotPad.nativeAxis(0, RangesKt.coerceIn((int) HashUtil.blendAxis(dirs[index + 2], 0.0f, 1.0f, RangesKt.coerceIn(dirs[index + 3], 0.0f, 1.0f), STICK_SCALE), STICK_MIN, STICK_MAX));
    }

    private final void pushLeftStickY(int index) {
        float[] dirs = this.dirs;
        // index offsets into dirs; every caller passes 0, so slots 0 and 1 are read.
        LongshotPad.nativeAxis(1, RangesKt.coerceIn((int) HashUtil.blendAxis(dirs[index], 0.0f, 1.0f, RangesKt.coerceIn(dirs[index + 1], 0.0f, 1.0f), STICK_SCALE), STICK_MIN, STICK_MAX));
    }

    private final void pushRightStickX() {
        float[] dirs = this.dirs;
        LongshotPad.nativeAxis(2, RangesKt.coerceIn((int) HashUtil.blendAxis(dirs[6], 0.0f, 1.0f, RangesKt.coerceIn(dirs[7], 0.0f, 1.0f), STICK_SCALE), STICK_MIN, STICK_MAX));
    }

    private final void pushRightStickY() {
        float[] dirs = this.dirs;
        LongshotPad.nativeAxis(3, RangesKt.coerceIn((int) HashUtil.blendAxis(dirs[4], 0.0f, 1.0f, RangesKt.coerceIn(dirs[5], 0.0f, 1.0f), STICK_SCALE), STICK_MIN, STICK_MAX));
    }

    @Override
    public boolean saveState(int slot) {
        // Always reports failure after passing the reason to onNotice, which does nothing until
        // setOnNotice replaces the default.
        this.onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public boolean loadState(int slot) {
        this.onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public void close() {
        try {
            // Held inputs are released first, before the delayed finish and kill.
            LongshotPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError e) {
        }
        // The finish runs 250 ms after close and the process kill runs 250 ms after that.
        this.main.postDelayed(() -> finishActivity(this), 250L);
        // Kill the process once the activity has had time to finish.
        this.main.postDelayed(LongshotSession::killProcess, 500L);
    }

    @Override
    public void pause() {
        try {
            // resume does nothing, so inputs released here stay released until new pad events
            // arrive.
            LongshotPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public SlotInfo slotInfo(int slot) {
        // Every slot gets the same fixed fields; only the slot number changes.
        return new SlotInfo(slot, false, 0L, null, 12, null);
    }
}
