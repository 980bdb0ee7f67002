package com.sytanex.nebulos.core.echoes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import unnamed.AxisMath;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import unnamed.PadCodeMapper;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Routes pad input to {@link EchoesPad}. Save states are not supported; a save or load request
 * passes the unavailable reason to {@link #getOnNotice()}.
 */
public final class EchoesSession implements CoreSession, StateSlotProvider, StateSupport {
    private final Activity activity;
    private final String stateUnavailableReason;
    /** Maps a {@link Pad} to an engine button code, or null if it has none. */
    private final Function1<Pad, Integer> face;
    /**
     * Bound to the main looper so the delayed tasks in close() run on the UI thread, whichever
     * thread calls close().
     */
    private final Handler main;

    /** Receives the notice text when a save state is requested. */
    private Function1<String, Unit> onNotice;

    /** Last value of each stick half: LS up/down/left/right, then RS up/down/left/right. */
    private final float[] dirs;

    public EchoesSession(Activity activity, String stateUnavailableReason,
                         Function1<Pad, Integer> face) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        this.face = face;
        this.main = new Handler(Looper.getMainLooper());
        this.onNotice = notice -> ignoreNotice(notice);
        // All eight halves start at 0, so the first event on one half combines with a released
        // opposite half.
        this.dirs = new float[8];
    }

    /** Uses the default face mapping when bit 4 of {@code defaults} is set. */
    public EchoesSession(Activity activity, String stateUnavailableReason, Function1<Pad, Integer> face,
                         int defaults, DefaultConstructorMarker marker) {
        // The passed face is replaced whenever the 4 flag is set in defaults, so it may be null in
        // that case.
        this(activity, stateUnavailableReason,
                (defaults & 4) != 0 ? ((Function1<Pad, Integer>) pad -> defaultButtonCode(pad)) : face);
    }

    /** A, B, X and Y map to 0..3; other pads go through {@link PadCodeMapper}. */
    private static Integer defaultButtonCode(Pad pad) {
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

    /** Runs a native call, ignoring a missing native library. */
    private void call(Function0 action) {
        try {
            action.invoke();
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /** Left stick X from its left/right halves. */
    private void lx(int i) {
        // The combined value is clamped to -32768..32767 before the int reaches the native axis.
        // Only called with i = 0, reading dirs[2] and dirs[3].
        EchoesPad.nativeAxis(0, RangesKt.coerceIn((int) AxisMath.combine(dirs[i + 2], 0.0F, 1.0F,
                RangesKt.coerceIn(dirs[i + 3], 0.0F, 1.0F), 32767.0F), -32768, 32767));
    }

    /** Left stick Y from its up/down halves. */
    private void ly(int i) {
        EchoesPad.nativeAxis(1, RangesKt.coerceIn((int) AxisMath.combine(dirs[i], 0.0F, 1.0F,
                RangesKt.coerceIn(dirs[i + 1], 0.0F, 1.0F), 32767.0F), -32768, 32767));
    }

    /** Right stick X from its left/right halves. */
    private void rx() {
        EchoesPad.nativeAxis(2, RangesKt.coerceIn((int) AxisMath.combine(dirs[6], 0.0F, 1.0F,
                RangesKt.coerceIn(dirs[7], 0.0F, 1.0F), 32767.0F), -32768, 32767));
    }

    /** Right stick Y from its up/down halves. */
    private void ry() {
        EchoesPad.nativeAxis(3, RangesKt.coerceIn((int) AxisMath.combine(dirs[4], 0.0F, 1.0F,
                RangesKt.coerceIn(dirs[5], 0.0F, 1.0F), 32767.0F), -32768, 32767));
    }

    @Override public String getStateUnavailableReason() { return stateUnavailableReason; }

    @Override public void injectButton(Pad p, boolean down) {
        // A null code means the pad has no engine button, and the press is dropped. The Function1<Pad, Integer>
        // must return an Integer or null.
        Integer code = face.invoke(p);
        if (code != null) {
            try {
                EchoesPad.nativeButton(code, down);
            } catch (UnsatisfiedLinkError ignored) {}
        }
    }
    @Override public void injectAxis(Pad pA, float vA) {
        // Values outside 0..1 are clamped, so a negative value counts as 0.
        float k = RangesKt.coerceIn(vA, 0.0F, 1.0F);
        try {
            switch (pA) {
                case L2:
                    // Maps 0..1 onto the full axis range: 0 gives -32768, 1 gives 32767, and 0.5
                    // gives 32767.5 - 32768 = -0.5, which the int cast truncates to 0.
                    EchoesPad.nativeAxis(4, (int) (RangesKt.coerceIn(k, 0.0F, 1.0F) * 65535.0F + -32768.0F));
                    break;
                case R2:
                    EchoesPad.nativeAxis(5, (int) (RangesKt.coerceIn(k, 0.0F, 1.0F) * 65535.0F + -32768.0F));
                    return;
                case LS_UP:
                    dirs[0] = k;
                    ly(0);
                    return;
                case LS_DOWN:
                    dirs[1] = k;
                    ly(0);
                    return;
                case LS_LEFT:
                    dirs[2] = k;
                    lx(0);
                    return;
                case LS_RIGHT:
                    dirs[3] = k;
                    lx(0);
                    return;
                case RS_UP:
                    dirs[4] = k;
                    ry();
                    return;
                case RS_DOWN:
                    dirs[5] = k;
                    ry();
                    return;
                case RS_LEFT:
                    dirs[6] = k;
                    rx();
                    return;
                case RS_RIGHT:
                    dirs[7] = k;
                    rx();
                    return;
                default:
                    break;
            }
        } catch (UnsatisfiedLinkError ignored) {}
    }
    @Override public void pause() { try { EchoesPad.nativeReleaseAll(); } catch (UnsatisfiedLinkError ignored) {} }

    @Override public void resume() {}

    /** Releases input, finishes the activity after 250 ms and ends the process after 500 ms. */
    @Override public void close() {
        // Input is released first so nothing stays held. Finishing at 250 ms comes before the
        // process kill at 500 ms; isFinishing() avoids a second finish.
        try { EchoesPad.nativeReleaseAll(); } catch (UnsatisfiedLinkError ignored) {}
        main.postDelayed(() -> {
            if (!activity.isFinishing()) {
                activity.finishAndRemoveTask();
            }
        }, 250L);
        main.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 500L);
    }
    /**
     * Save and load always fail and send the unavailable reason to onNotice; a null onNotice
     * throws here.
     */
    @Override public boolean saveState(int slot) { onNotice.invoke(stateUnavailableReason); return false; }
    @Override public boolean loadState(int slot) { onNotice.invoke(stateUnavailableReason); return false; }

    public Function1<String, Unit> getOnNotice() {
        return onNotice;
    }

    public void setOnNotice(Function1<String, Unit> onNotice) {
        this.onNotice = onNotice;
    }

    private static Unit ignoreNotice(String ignored) { return Unit.INSTANCE; }

    @Override public SlotInfo slotInfo(int slot) { return new SlotInfo(slot, false, 0L, null, 12, null); }

    /** The default face mapping. */
    public EchoesSession(Activity activity, String stateUnavailableReason) {
        this(activity, stateUnavailableReason, null, 4, null);
    }
}
