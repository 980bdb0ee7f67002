/*
 * Maps Nebulos pad buttons to native button indices and turns 0..1 analog amounts into signed
 * 16-bit axis values for the native controller. TwoshipSession calls it on every input event and
 * casts the results to short.
 */
package com.sytanex.nebulos.core.twoship;

import com.sytanex.nebulos.api.Pad;

import kotlin.ranges.RangesKt;
import unnamed.RangeMath;

/**
 * Translates Nebulos's shared {@link Pad} vocabulary into the button indices and
 * axis values of the fork's native controller.
 */
public final class TwoshipInput {
    public static final TwoshipInput INSTANCE = new TwoshipInput();

    public static final int SOUTH = 0;
    public static final int EAST = 1;
    public static final int LEFT_SHOULDER = 9;
    public static final int START = 6;
    public static final int DPAD_UP = 11;
    public static final int DPAD_DOWN = 12;
    public static final int DPAD_LEFT = 13;
    public static final int DPAD_RIGHT = 14;
    public static final int AXIS_LEFTX = 0;
    public static final int AXIS_LEFTY = 1;
    public static final int AXIS_RIGHTX = 2;
    public static final int AXIS_RIGHTY = 3;
    public static final int AXIS_LTRIG = 4;
    public static final int AXIS_RTRIG = 5;
    public static final int AXIS_MIN = -32768;
    public static final int AXIS_MAX = Short.MAX_VALUE;

    private TwoshipInput() {}

    /** Null for pads with no native button. */
    public final Integer button(Pad pad) {
        // Pads without a case here, including R1, X, Y and the trigger and stick pads, return
        // null; the session handles R1, X and Y itself before it calls this.
        switch (pad) {
            case A:
                return SOUTH;
            case B:
                return EAST;
            case START:
                return START;
            case L1:
                return LEFT_SHOULDER;
            case DPAD_UP:
                return DPAD_UP;
            case DPAD_DOWN:
                return DPAD_DOWN;
            case DPAD_LEFT:
                return DPAD_LEFT;
            case DPAD_RIGHT:
                return DPAD_RIGHT;
            default:
                return null;
        }
    }

    /** Combines the two opposite directions of one stick axis into a native axis value. */
    public final int stick(float negative, float positive) {
        // Only positive is clamped to 0..1 before scaling; the final clamp keeps the result within
        // AXIS_MIN..AXIS_MAX, so the caller's cast to short can't wrap.
        int value = (int) RangeMath.scaleRange(negative, 0.0f, 1.0f, RangesKt.coerceIn(positive, 0.0f, 1.0f), AXIS_MAX);
        return RangesKt.coerceIn(value, AXIS_MIN, AXIS_MAX);
    }

    public final int trigger(float value) {
        // Maps 0..1 onto the full axis range: 0 gives -32768, 1 gives 32767, and 0.5 gives -0.5,
        // which truncates to 0.
        return (int) ((RangesKt.coerceIn(value, 0.0f, 1.0f) * 65535) + AXIS_MIN);
    }
}
