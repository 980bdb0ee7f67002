/*
 * Adapts Nebulos's CoreSession calls to the running TwoshipActivity. Buttons and analog amounts
 * become native button and axis calls, pause and resume toggle the native pause flag, and close
 * shuts down the activity and its process. Analog input is stored per direction, so each update
 * recomputes a whole axis from both of its opposite directions plus any held face button. Native
 * calls catch UnsatisfiedLinkError, so input with no linked native method is dropped rather than
 * thrown to the caller, and save or load state requests only show a notice.
 */
package com.sytanex.nebulos.core.twoship;

import android.os.Handler;
import android.os.Looper;

import com.sytanex.nebulos.api.CoreSession;
import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.menu.SlotInfo;
import com.sytanex.nebulos.api.menu.StateSlotProvider;
import com.sytanex.nebulos.api.menu.StateSupport;
import com.prilevex.mm.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/**
 * Routes Nebulos's {@link Pad} input onto the activity's native buttons and axes.
 * Save states are not offered; requests show the unavailable reason.
 */
public final class TwoshipSession implements CoreSession, StateSupport, StateSlotProvider {
    private final TwoshipActivity activity;
    private final String stateUnavailableReason = "Majora's Mask (2 Ship 2 Harkinian) uses the game's own saves.";
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Held amounts of LS up, down, left, right and RS up, down, left, right. */
    private final float[] dirs = new float[8];
    /**
     * L2 and R2 amounts, combined by max into one native axis.
     */
    private float leftTrigger;
    private float rightTrigger;
    /**
     * Each is 1 while X or Y is held, pushing the right stick toward RS right or RS down
     * respectively.
     */
    private float xHeld;
    private float yHeld;
    private float rightShoulder;

    public TwoshipSession(TwoshipActivity activity) {
        this.activity = activity;
    }

    private final void call(Function0 block) {
        try {
            block.invoke();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    private final void updateLeftStickX() {
        MainActivity mainActivity = this.activity;
        TwoshipInput twoshipInput = TwoshipInput.INSTANCE;
        float[] dirs = this.dirs;
        // LS left (index 2) feeds the negative side and LS right (index 3) the positive side of
        // native axis 0.
        mainActivity.setAxis(0, (short) twoshipInput.stick(dirs[2], dirs[3]));
    }

    private final void updateLeftStickY() {
        MainActivity mainActivity = this.activity;
        TwoshipInput twoshipInput = TwoshipInput.INSTANCE;
        float[] dirs = this.dirs;
        mainActivity.setAxis(1, (short) twoshipInput.stick(dirs[0], dirs[1]));
    }

    private final void updateRightStickX() {
        MainActivity mainActivity = this.activity;
        TwoshipInput twoshipInput = TwoshipInput.INSTANCE;
        float[] dirs = this.dirs;
        // Because of the max, a held X reads as RS right at 1.0 whatever the analog amount, and
        // releasing X returns the axis to the analog value.
        mainActivity.setAxis(2, (short) twoshipInput.stick(dirs[6], Math.max(dirs[7], this.xHeld)));
    }

    private final void updateRightStickY() {
        MainActivity mainActivity = this.activity;
        TwoshipInput twoshipInput = TwoshipInput.INSTANCE;
        float[] dirs = this.dirs;
        mainActivity.setAxis(3, (short) twoshipInput.stick(dirs[4], Math.max(dirs[5], this.yHeld)));
    }

    private final void updateTriggers() {
        // Both triggers share axis 4 through max: L2 at 0.3 and R2 at 0.8 send trigger(0.8), which
        // is (int)(52428.0 - 32768) = 19660.
        this.activity.setAxis(4, (short) TwoshipInput.INSTANCE.trigger(Math.max(this.leftTrigger, this.rightTrigger)));
    }

    @Override
    public void close() {
        try {
            // All native input is released and the engine is paused before teardown, so nothing
            // stays held during the delays below.
            this.activity.nativeNebulosReleaseAll();
        } catch (UnsatisfiedLinkError e) {
        }
        try {
            this.activity.nativeNebulosSetPaused(true);
        } catch (UnsatisfiedLinkError e) {
        }
        // Finish the activity first, then end the engine's process.
        this.main.postDelayed(() -> {
            if (!this.activity.isFinishing()) {
                this.activity.finishAndRemoveTask();
            }
        }, 250L);
        // The process is killed 250 ms after the finish request, and the engine's native state
        // goes with it; both posted actions run on the main looper.
        this.main.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 500L);
    }

    @Override
    public String getStateUnavailableReason() {
        return stateUnavailableReason;
    }

    @Override
    public void injectAxis(Pad pad, float value) {
        // Each amount is clamped to 0..1 before it is stored, so the stick and trigger math only
        // see that range; pads without a case are ignored.
        float clamped = RangesKt.coerceIn(value, 0.0f, 1.0f);
        try {
            switch (pad) {
                case L2:
                    this.leftTrigger = clamped;
                    updateTriggers();
                    return;
                case R2:
                    this.rightTrigger = clamped;
                    updateTriggers();
                    return;
                case LS_UP:
                    this.dirs[0] = clamped;
                    updateLeftStickY();
                    return;
                case LS_DOWN:
                    this.dirs[1] = clamped;
                    updateLeftStickY();
                    return;
                case LS_LEFT:
                    this.dirs[2] = clamped;
                    updateLeftStickX();
                    return;
                case LS_RIGHT:
                    this.dirs[3] = clamped;
                    updateLeftStickX();
                    return;
                case RS_UP:
                    this.dirs[4] = clamped;
                    updateRightStickY();
                    return;
                case RS_DOWN:
                    this.dirs[5] = clamped;
                    updateRightStickY();
                    return;
                case RS_LEFT:
                    this.dirs[6] = clamped;
                    updateRightStickX();
                    return;
                case RS_RIGHT:
                    this.dirs[7] = clamped;
                    updateRightStickX();
                    return;
                default:
                    return;
            }
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /** R1 drives the right trigger axis; X and Y hold the right stick. */
    @Override
    public void injectButton(Pad pad, boolean pressed) {
        // R1 is checked first and drives native axis 5 as a full trigger, -32768 when released and
        // 32767 when pressed, rather than a button.
        if (pad != Pad.R1) {
            if (pad == Pad.X) {
                this.xHeld = pressed ? 1.0f : 0.0f;
                try {
                    updateRightStickX();
                } catch (UnsatisfiedLinkError e) {
                }
                return;
            } else if (pad == Pad.Y) {
                this.yHeld = pressed ? 1.0f : 0.0f;
                try {
                    updateRightStickY();
                } catch (UnsatisfiedLinkError e) {
                }
                return;
            } else {
                // Any other pad goes through TwoshipInput.button, and pads with no native index
                // are ignored.
                Integer button = TwoshipInput.INSTANCE.button(pad);
                if (button != null) {
                    try {
                        this.activity.setButton(button.intValue(), pressed);
                    } catch (UnsatisfiedLinkError e) {
                    }
                    return;
                }
                return;
            }
        }
        this.rightShoulder = pressed ? 1.0f : 0.0f;
        try {
            this.activity.setAxis(5, (short) TwoshipInput.INSTANCE.trigger(this.rightShoulder));
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public boolean loadState(int slot) {
        // Both state calls only show the reason and return false, so a save or load is never
        // reported as done.
        this.activity.notice(getStateUnavailableReason());
        return false;
    }

    @Override
    public void pause() {
        try {
            // pause and resume only flip the native pause flag; the stored axis amounts are kept
            // and are not sent again.
            this.activity.nativeNebulosSetPaused(true);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public void resume() {
        try {
            this.activity.nativeNebulosSetPaused(false);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    @Override
    public boolean saveState(int slot) {
        this.activity.notice(getStateUnavailableReason());
        return false;
    }

    @Override
    public SlotInfo slotInfo(int number) {
        // Every slot is built the same way from its number alone, with no per-slot data read.
        return new SlotInfo(number, false, 0L, null, 12, null);
    }
}
