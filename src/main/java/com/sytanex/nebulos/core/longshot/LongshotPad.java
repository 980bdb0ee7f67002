/*
 * Declares the native pad calls: button presses, axis values by index, a start call, and releasing
 * every held input.
 */
package com.sytanex.nebulos.core.longshot;

public final class LongshotPad {

    private LongshotPad() {
    }

    public static native void nativeButton(int action, boolean pressed);

    public static native void nativeAxis(int index, int i);

    public static native void nativeStart();

    public static native void nativeReleaseAll();
}
