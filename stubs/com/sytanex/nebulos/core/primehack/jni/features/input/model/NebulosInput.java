// Stand-in for the Dolphin-based engine's host input device: slot values the emulated pad reads
// (buttons 0-15, axes 17-26, gyro 27-30).
package com.sytanex.nebulos.core.primehack.jni.features.input.model;

public final class NebulosInput {
    private static final double[] sValues = new double[31];

    private NebulosInput() {}

    public static void set(int slot, double value) {
        if (slot >= 0 && slot < sValues.length) sValues[slot] = value;
    }
}
