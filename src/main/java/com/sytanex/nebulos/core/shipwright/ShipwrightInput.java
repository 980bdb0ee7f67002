package com.sytanex.nebulos.core.shipwright;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sytanex.nebulos.api.Pad;

import kotlin.ranges.RangesKt;

import unnamed.AxisScaling;

/**
 * maps core pads and analog values to SDL game-controller button indices
 * and axis values.
 */
public final class ShipwrightInput {
    /**
     * Values must match SDL's game-controller button order. Indices that no pad maps to (2–5, 7,
     * 8, 10) are left out.
     */
    public static final int SOUTH = 0;
    public static final int EAST = 1;
    public static final int START = 6;
    public static final int LEFT_SHOULDER = 9;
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
    /** signed 16-bit axis extremes; the trigger axes rest at the minimum. */
    public static final int AXIS_MIN = Short.MIN_VALUE;
    /**
     * AXIS_MIN + 65535 = AXIS_MAX, so trigger maps 0 to -32768 and 1 to 32767; 0.5 gives -0.5,
     * truncated to 0.
     */
    public static final int AXIS_MAX = Short.MAX_VALUE;

    public static final ShipwrightInput INSTANCE = new ShipwrightInput();

    private ShipwrightInput() {}

    /** core pads → SDL game-controller button indices; null for pads without one. */
    @Nullable
    public Integer button(@NonNull Pad pad) {
        // Pads not listed return null, and callers must skip them.
        return switch (pad) {
            case A -> SOUTH;
            case B -> EAST;
            case START -> START;
            case L1 -> LEFT_SHOULDER;
            case DPAD_UP -> DPAD_UP;
            case DPAD_DOWN -> DPAD_DOWN;
            case DPAD_LEFT -> DPAD_LEFT;
            case DPAD_RIGHT -> DPAD_RIGHT;
            default -> null;
        };
    }

    /** an analog stick value → SDL's signed 16-bit axis range. */
    public int stick(float value, float deadZone) {
        // The dead zone is clamped to 0..1 before scaling.
        float scaled = AxisScaling.scale(
                value, 0f, 1f, RangesKt.coerceIn(deadZone, 0f, 1f), AXIS_MAX);
        // Whatever scale returns is clamped to -32768..32767.
        return RangesKt.coerceIn((int) scaled, AXIS_MIN, AXIS_MAX);
    }

    /** a trigger value in 0..1 → the 16-bit axis range (rest = AXIS_MIN). */
    public int trigger(float value)
    { return (int) (RangesKt.coerceIn(value, 0f, 1f) * 65535f + AXIS_MIN); }
}
