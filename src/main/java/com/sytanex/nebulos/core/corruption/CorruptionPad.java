/*
 * JNI entry points into the native library for pad input: a start call, button and axis updates,
 * and a release-all call.
 */
package com.sytanex.nebulos.core.corruption;

public final class CorruptionPad {

    private CorruptionPad() {
    }

    public static native void nativeStart();
    public static native void nativeButton(int button, boolean down);
    public static native void nativeAxis(int axis, int value);
    public static native void nativeReleaseAll();

}
