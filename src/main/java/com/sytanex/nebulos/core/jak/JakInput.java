package com.sytanex.nebulos.core.jak;

import com.sytanex.nebulos.api.Pad;

import kotlin.ranges.RangesKt;

import unnamed.HashUtil;

/**
 * Maps the universal [Pad] descriptor to the numeric button/axis ids the native bridge
 * understands.
 */
public final class JakInput {
    public static final JakInput INSTANCE = new JakInput();

    private JakInput() {}

    // Axis ids and the axis value range.
    public static final int AXIS_LEFTX = 0;
    public static final int AXIS_LEFTY = 1;
    public static final int AXIS_RIGHTX = 2;
    public static final int AXIS_RIGHTY = 3;
    public static final int AXIS_LTRIG = 4;
    public static final int AXIS_RTRIG = 5;
    public static final int AXIS_MAX = 32767;
    public static final int AXIS_MIN = -32768;

    // Face buttons / shoulders / menu / d-pad button ids (face-position names).
    public static final int SOUTH = 0;
    public static final int EAST = 1;
    public static final int WEST = 2;
    public static final int NORTH = 3;
    public static final int BACK = 4;
    public static final int START = 6;
    public static final int LEFT_STICK = 7;
    public static final int RIGHT_STICK = 8;
    public static final int LEFT_SHOULDER = 9;
    public static final int RIGHT_SHOULDER = 10;
    public static final int DPAD_UP = 11;
    public static final int DPAD_DOWN = 12;
    public static final int DPAD_LEFT = 13;
    public static final int DPAD_RIGHT = 14;

    /**
     * Returns null for pads with no button id here, and callers must skip null. A, B, X and Y do
     * not map to the same-named faces: A is EAST, B is SOUTH, X is NORTH and Y is WEST.
     */
    public final Integer button(Pad pad) {
        Integer r = null;
        switch (pad) {
            case A: r = EAST; break;
            case B: r = SOUTH; break;
            case X: r = NORTH; break;
            case Y: r = WEST; break;
            case L1: r = LEFT_SHOULDER; break;
            case R1: r = RIGHT_SHOULDER; break;
            case L3: r = LEFT_STICK; break;
            case R3: r = RIGHT_STICK; break;
            case START: r = START; break;
            case SELECT: r = BACK; break;
            case DPAD_UP: r = DPAD_UP; break;
            case DPAD_DOWN: r = DPAD_DOWN; break;
            case DPAD_LEFT: r = DPAD_LEFT; break;
            case DPAD_RIGHT: r = DPAD_RIGHT; break; // L2/R2, analog sticks -> nativeAxis()
            default: break;
        }
        return r;
    }

    /** Combined axis value from a negative/positive direction pair, clamped to the axis range. */
    public final int stick(float neg, float pos) {
        // JakSession clamps both inputs to 0..1 before calling. The outer clamp keeps the result
        // within [AXIS_MIN, AXIS_MAX] whatever scaleDifference returns.
        return RangesKt.coerceIn((int) HashUtil.scaleDifference(neg, 0f, 1f, RangesKt.coerceIn(pos, 0f, 1f), 32767f), AXIS_MIN, AXIS_MAX);
    }

    /** Trigger 0..1 -> bridge's [-32768,32767] trigger range. */
    public final int trigger(float v) {
        // Linear over 65535 steps: 0 gives -32768 and 1 gives 32767. For 0.5 the sum is -0.5,
        // which the int cast truncates to 0.
        return (int) (RangesKt.coerceIn(v, 0f, 1f) * (32767f - -32768f) + -32768f);
    }
}
