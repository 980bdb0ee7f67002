/*
 * Turns logical pad events into calls on the native Wii pad bridge. Each stick direction keeps its
 * own deflection in dirs, and each event resends the whole signed axis built from both slots of
 * its pair. X and R2 share one shoot button through a set of held sources. Every native call sits
 * in a try that swallows UnsatisfiedLinkError, so input is dropped rather than crashing when the
 * library is not loaded. Save and load only pass the unavailable reason to onNotice and return
 * false.
 */
package com.sytanex.nebulos.core.galaxy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;

import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.AxisMath;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import unnamed.PadCodeMapper;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * The [CoreSession] for the Galaxy core: maps logical [Pad] inputs to the
 * emulated Wii pad through [GalaxyPad]'s JNI bridge. Save states are
 * unavailable; requests for them only raise a notice.
 */
public final class GalaxySession implements CoreSession, StateSupport, StateSlotProvider {

    private final Activity activity;
    private final String stateUnavailableReason;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The default handler discards the text, so save and load requests stay silent until
     * setOnNotice installs a real handler.
     */
    private Function1<String, Unit> onNotice = text -> ignoreNoticeText(text);
    // Stick deflections: 0-3 left stick up, down, left, right; 4-7 right stick up, down, left, right.
    private final float[] dirs;
    // The sources currently holding the shoot button (X and R2).
    private final Set<Pad> shooting;

    public GalaxySession(Activity activity, String stateUnavailableReason) {
        this.activity = activity;
        this.stateUnavailableReason = stateUnavailableReason;
        // Eight slots, one per stick direction, all starting at zero deflection.
        dirs = new float[8];
        // Being a set, repeated presses from one source count once, so a single release clears
        // that source.
        this.shooting = new LinkedHashSet<>();
    }

    public final Function1<String, Unit> getOnNotice() {
        return onNotice;
    }

    public final void setOnNotice(Function1<String, Unit> onNotice) {
        this.onNotice = onNotice;
    }

    @Override
    public String getStateUnavailableReason() {
        return stateUnavailableReason;
    }

    @Override
    public void resume() {
    }

    @Override
    public boolean saveState(int slot) {
        // The slot is ignored and nothing is written; callers always get false.
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public boolean loadState(int slot) {
        onNotice.invoke(getStateUnavailableReason());
        return false;
    }

    @Override
    public SlotInfo slotInfo(int slot) {
        return new SlotInfo(slot, false, 0L, null, 12, null);
    }

    @Override
    public void pause() {
        // Pausing releases every input so no button or axis stays held while the game is paused.
        releaseAll();
    }

    /** Release the pad, finish the task, then kill the process. */
    @Override
    public void close() {
        releaseAll();
        // Both tasks go to the main looper: finishing at 250 ms runs before the process kill at
        // 500 ms, giving the activity a chance to close first.
        main.postDelayed(() -> finishActivityIfOpen(this), 250L);
        main.postDelayed(GalaxySession::killCurrentProcess, 500L);
    }

    @Override
    public void injectButton(Pad pad, boolean down) {
        // X skips the button map and goes through shoot, so it shares button 9 with R2.
        if (pad == Pad.X) {
            shoot(pad, down);
            return;
        }
        // A null code means the pad has no mapping, and the event is dropped.
        Integer code = button(pad);
        if (code != null) {
            try {
                GalaxyPad.nativeButton(code, down);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        // Clamped so a negative or overshooting value is stored as 0 or 1.
        float v = RangesKt.coerceIn(value, 0.0F, 1.0F);

        try {
            switch (pad) {
                // Each direction stores its own slot and then resends its whole axis from both
                // slots of the pair, so releasing one direction does not clear the opposite one.
                case LS_UP -> {
                    dirs[0] = v;
                    sendLeftStickY(0);
                }
                case LS_DOWN -> {
                    dirs[1] = v;
                    sendLeftStickY(0);
                }
                case LS_LEFT -> {
                    dirs[2] = v;
                    sendLeftStickX(0);
                }
                case LS_RIGHT -> {
                    dirs[3] = v;
                    sendLeftStickX(0);
                }

                case RS_UP -> {
                    dirs[4] = v;
                    sendRightStickY();
                }
                case RS_DOWN -> {
                    dirs[5] = v;
                    sendRightStickY();
                }
                case RS_LEFT -> {
                    dirs[6] = v;
                    sendRightStickX();
                }
                case RS_RIGHT -> {
                    dirs[7] = v;
                    sendRightStickX();
                }
                // L2 maps the 0..1 trigger onto the full signed axis range.
                case L2 -> GalaxyPad.nativeAxis(4,
                        (int) (RangesKt.coerceIn(v, 0.0F, 1.0F) * 65535.0F + -32768.0F));
                // R2 counts as pressed only above 0.4; exactly 0.4 is a release.
                case R2 -> shoot(Pad.R2, v > 0.4F);
                default -> {
                }
            }
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Button 9 stays held while any shoot source (X or R2) is down. */
    private final void shoot(Pad pad, boolean down) {
        // Example: X down gives {X}, button held; R2 down gives {X, R2}; X up leaves {R2}, still
        // held; R2 up empties the set and releases button 9.
        if (down) {
            shooting.add(pad);
        } else {
            shooting.remove(pad);
        }
        try {
            GalaxyPad.nativeButton(9, !shooting.isEmpty());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Releases every shoot source and the whole pad. */
    public final void releaseAll() {
        // Clearing the set keeps a stale source from holding button 9 after the next release.
        shooting.clear();
        try {
            GalaxyPad.nativeReleaseAll();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Map a [Pad] to the button value consumed by [GalaxyPad.nativeButton].
     */
    private Integer button(Pad pad) {
        // A, B, Y and L1 have fixed codes here; every other pad is left to PadCodeMapper, which
        // may return null.
        switch (pad) {
            case A:
                return 0;
            case B:
                return 1;
            case Y:
                return 2;
            case L1:
                return 7;
            default:
                return PadCodeMapper.map(pad);
        }
    }

    private final void call(Function0 tt) {
        try {
            tt.invoke();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Sends the left stick's horizontal axis from its left/right deflections. */
    private final void sendLeftStickX(int off) {
        float[] dirs = this.dirs;
        // With off 0, dirs[2] (left) and dirs[3] (right) feed the mapping, and the result is
        // clamped to the signed 16-bit range before going out on axis 0.
        int v = RangesKt.coerceIn(
                (int) AxisMath.mapRange(dirs[off + 2], 0.0F, 1.0F,
                        RangesKt.coerceIn(dirs[off + 3], 0.0F, 1.0F),
                        32767.0F), -32768, 32767
        );
        GalaxyPad.nativeAxis(0, v);
    }

    private final void sendLeftStickY(int off) {
        float[] dirs = this.dirs;
        // With off 0, dirs[0] (up) and dirs[1] (down) are combined and sent on axis 1.
        int v = RangesKt.coerceIn(
                (int) AxisMath.mapRange(dirs[off], 0.0F, 1.0F,
                        RangesKt.coerceIn(dirs[off + 1], 0.0F, 1.0F),
                        32767.0F), -32768, 32767
        );
        GalaxyPad.nativeAxis(1, v);
    }

    private final void sendRightStickX() {
        float[] dirs = this.dirs;
        // dirs[6] (left) and dirs[7] (right) build the right stick's axis 2.
        int v = RangesKt.coerceIn(
                (int) AxisMath.mapRange(dirs[6], 0.0F, 1.0F,
                        RangesKt.coerceIn(dirs[7], 0.0F, 1.0F),
                        32767.0F), -32768, 32767
        );
        GalaxyPad.nativeAxis(2, v);
    }

    private final void sendRightStickY() {
        float[] dirs = this.dirs;
        // dirs[4] (up) and dirs[5] (down) build the right stick's axis 3.
        int v = RangesKt.coerceIn(
                (int) AxisMath.mapRange(dirs[4], 0.0F, 1.0F,
                        RangesKt.coerceIn(dirs[5], 0.0F, 1.0F),
                        32767.0F), -32768, 32767
        );
        GalaxyPad.nativeAxis(3, v);
    }

    private static final void finishActivityIfOpen(GalaxySession session) {
        // Skipped when the activity is already finishing, so a close after the activity has gone
        // does not finish it twice.
        if (!session.activity.isFinishing()) session.activity.finishAndRemoveTask();
    }

    private static final void killCurrentProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static final Unit ignoreNoticeText(String s) {
        return Unit.INSTANCE;
    }
}
