package com.sytanex.nebulos.core.smg2;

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
import kotlin.ranges.RangesKt;
import unnamed.HashUtil;
import unnamed.PadCodeMapper;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Live core session: input goes to the engine through {@link Smg2Pad}.
 * Save and load states are refused with a notice.
 */
public final class Smg2Session implements CoreSession, StateSupport, StateSlotProvider {

    private final Activity activity;
    private final String stateUnavailableReason;
    private final Function1<Pad, Integer> face;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Where a notice lands; does nothing until set. */
    private Function1<String, Unit> onNotice = s -> Unit.INSTANCE;
    private final float[] dirs = new float[8]; // up,down,left,right × LS,RS

    public Smg2Session(Activity activity,
                       String stateUnavailableReason,
                       Function1<Pad, Integer> face) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        this.face = face;
    }

    /**
     * Default mapping of a canonical [Pad] onto the engine's button codes.
     */
    private static Integer buttonCode(Pad pad) {
        // A, B, X and Y get the fixed codes 0, 3, 1 and 2. Every other pad goes through PadCodeMapper.
        switch (pad) {
            case A: return 0;
            case B: return 3;
            case X: return 1;
            case Y: return 2;
            default: return PadCodeMapper.map(pad);
        }
    }

    @Override
    public void injectButton(Pad pad, boolean pressed) {
        // A null code from the face mapping means the button is not sent at all.
        Integer it = face.invoke(pad);
        if (it != null) {
            int code = it.intValue();
            // If the native library is not loaded, the press is dropped instead of crashing.
            invokeSafely(() -> { Smg2Pad.nativeButton(code, pressed); return Unit.INSTANCE; });
        }
    }

    /**
     * Stick directions are kept one value per direction and combined into one
     * axis value per stick, clamped to -32768..32767.
     */
    @Override
    public void injectAxis(Pad pad, float value) {
        // Values are clamped to 0..1 first, so a negative value counts as released.
        float m = RangesKt.coerceIn(value, 0f, 1f);
        invokeSafely(() -> {
            // Pads not listed here are ignored.
            switch (pad) {
                // Offset 0 selects the left stick: Y reads dirs[0] and dirs[1], and X reads
                // dirs[2] and dirs[3]. Each direction is stored before the send, so the axis value
                // uses both halves.
                case LS_UP:    dirs[0] = m; sendLeftStickY(0); break;
                case LS_DOWN:  dirs[1] = m; sendLeftStickY(0); break;
                case LS_LEFT:  dirs[2] = m; sendLeftStickX(0); break;
                case LS_RIGHT: dirs[3] = m; sendLeftStickX(0); break;
                case RS_UP:    dirs[4] = m; sendRightStickY(); break;
                case RS_DOWN:  dirs[5] = m; sendRightStickY(); break;
                case RS_LEFT:  dirs[6] = m; sendRightStickX(); break;
                case RS_RIGHT: dirs[7] = m; sendRightStickX(); break;
                case L2:
                    // Trigger range: 0 maps to -32768 and 1 to 32767. 0.5 gives -0.5, which the
                    // int cast truncates to 0.
                    Smg2Pad.nativeAxis(4,
                            (int) (RangesKt.coerceIn(m, 0f, 1f) * 65535f + -32768f));
                    break;
                case R2:
                    Smg2Pad.nativeAxis(5,
                            (int) (RangesKt.coerceIn(m, 0f, 1f) * 65535f + -32768f));
                    break;
            }
            return Unit.INSTANCE;
        });
    }

    private void sendLeftStickX(int offset) {
        // computed from current dirs
        float neg = dirs[offset + 2], pos = dirs[offset + 3];
        int v = (RangesKt.coerceIn((int) HashUtil.remap(neg, 0f, 1f, RangesKt.coerceIn(pos, 0f, 1f), 32767f), -32768, 32767));
        Smg2Pad.nativeAxis(0, v);
    }

    private void sendLeftStickY(int offset) {
        float neg = dirs[offset], pos = dirs[offset + 1];
        int v = (RangesKt.coerceIn((int) HashUtil.remap(neg, 0f, 1f, RangesKt.coerceIn(pos, 0f, 1f), 32767f), -32768, 32767));
        Smg2Pad.nativeAxis(1, v);
    }

    private void sendRightStickX() {
        float neg = dirs[6], pos = dirs[7];
        int v = (RangesKt.coerceIn((int) HashUtil.remap(neg, 0f, 1f, RangesKt.coerceIn(pos, 0f, 1f), 32767f), -32768, 32767));
        Smg2Pad.nativeAxis(2, v);
    }

    private void sendRightStickY() {
        float neg = dirs[4], pos = dirs[5];
        int v = (RangesKt.coerceIn((int) HashUtil.remap(neg, 0f, 1f, RangesKt.coerceIn(pos, 0f, 1f), 32767f), -32768, 32767));
        Smg2Pad.nativeAxis(3, v);
    }

    @Override
    public void pause() {
        // Releases every held input in the engine so nothing stays pressed while paused.
        invokeSafely(() -> { Smg2Pad.nativeReleaseAll(); return Unit.INSTANCE; });
    }

    /**
     * Nothing to restore: {@link #pause} already released every input.
     */
    @Override
    public void resume() {}

    @Override
    public void close() {
        // Inputs are released first. Finishing the activity follows at 250 ms and killing the
        // process at 500 ms, so the finish gets a chance to run before the process ends.
        invokeSafely(() -> { Smg2Pad.nativeReleaseAll(); return Unit.INSTANCE; });
        main.postDelayed(() -> finishActivity(this), 250L);
        main.postDelayed(() -> forceQuitProcess(), 250L + 250L);
    }

    private void invokeSafely(Function0<Unit> r) {
        // Only UnsatisfiedLinkError is swallowed, which covers calls made without the native
        // library. Any other error still propagates.
        try { r.invoke(); } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    public String getStateUnavailableReason() {
        return stateUnavailableReason;
    }

    //region StateSlots

    @Override
    public SlotInfo slotInfo(int slot) {
        // Every slot gets the same fixed info, since saveState never writes one.
        return new SlotInfo(slot, false, 0L, null, 12, null);
    }

    @Override
    public boolean saveState(int slot) { onNotice.invoke(getStateUnavailableReason()); return false; }

    /**
     * Always fails and passes the reason to onNotice.
     */
    @Override
    public boolean loadState(int slot) { onNotice.invoke(getStateUnavailableReason()); return false; }

    //endregion

    //region Notices

    public final Function1<String, Unit> getOnNotice() { return onNotice; }
    public final void setOnNotice(Function1<String, Unit> cb) {
        onNotice = cb;
    }

    //endregion

    /**
     * Second step after close, a tick later: end this process.
     */
    private static void forceQuitProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * First step after close: finish and remove the task unless it is
     * already finishing.
     */
    private static void finishActivity(Smg2Session s) {
        if (!s.activity.isFinishing()) s.activity.finishAndRemoveTask();
    }

    /** Uses {@link #buttonCode} as the face mapping when bit 4 of {@code mask} is set. */
    public Smg2Session(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face,
                       int mask, DefaultConstructorMarker marker) {
        // When mask has the 4 bit set, the given face is ignored and buttonCode is used instead.
        this(activity, stateUnavailableReason,
                (mask & 4) != 0 ? (Function1<Pad, Integer>) pad -> buttonCode(pad) : face);
    }

    /** The default face mapping. */
    public Smg2Session(Activity activity, String stateUnavailableReason) {
        this(activity, stateUnavailableReason, null, 4, null);
    }
}
