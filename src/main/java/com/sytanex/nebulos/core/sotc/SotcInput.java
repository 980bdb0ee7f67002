/*
 * Translates the host's Pad buttons and analog inputs into PS2 controller values. button returns a
 * single-bit mask for a pad button, so the masks of held buttons can be ORed into one word. axis
 * folds two one-directional readings into one signed value.
 */
package com.sytanex.nebulos.core.sotc;

import com.sytanex.nebulos.api.Pad;

import kotlin.ranges.RangesKt;

public final class SotcInput {
    public static final int AXIS_LX = 0;
    public static final int AXIS_LY = 1;
    public static final int AXIS_RX = 2;
    public static final int AXIS_RY = 3;
    public static final int CIRCLE = 8192;
    public static final int CROSS = 16384;
    public static final int DOWN = 64;
    public static final int L1 = 1024;
    public static final int L2 = 256;
    public static final int L3 = 2;
    public static final int LEFT = 128;
    public static final SotcInput INSTANCE = new SotcInput();
    public static final int R1 = 2048;
    public static final int R2 = 512;
    public static final int R3 = 4;
    public static final int RIGHT = 32;
    public static final int SELECT = 1;
    public static final int SQUARE = 32768;
    public static final int START = 8;
    public static final int TRIANGLE = 4096;
    public static final int UP = 16;
    public static final float TRIGGER_ON = 0.35f;

    private SotcInput() {
    }

    /**
     * A maps to CIRCLE, B to CROSS, X to TRIANGLE and Y to SQUARE; any Pad value not listed
     * returns null, so callers must handle an unmapped button.
     */
    public final Integer button(Pad pad) {
        switch (pad) {
            case A:
                return CIRCLE;
            case B:
                return CROSS;
            case X:
                return TRIANGLE;
            case Y:
                return SQUARE;
            case SELECT:
                return SELECT;
            case START:
                return START;
            case DPAD_UP:
                return UP;
            case DPAD_DOWN:
                return DOWN;
            case DPAD_LEFT:
                return LEFT;
            case DPAD_RIGHT:
                return RIGHT;
            case L1:
                return L1;
            case R1:
                return R1;
            case L3:
                return L3;
            case R3:
                return R3;
            default:
                return null;
        }
    }

    public final float axis(float neg, float pos) {
        // Clamps each side to 0 to 1 and subtracts, giving -1 to 1: pos 0.8 with neg 0.3 gives
        // 0.5, and pos 1.5 with neg 0 gives 1.0.
        return RangesKt.coerceIn(pos, 0.0f, 1.0f) - RangesKt.coerceIn(neg, 0.0f, 1.0f);
    }
}
