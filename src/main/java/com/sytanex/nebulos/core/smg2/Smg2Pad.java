/*
 * Declares native pad input entry points for axis values, button states, releasing all input, and
 * start.
 */
package com.sytanex.nebulos.core.smg2;

public final class Smg2Pad {

    private Smg2Pad() {
    }

    public static native void nativeAxis(int n, int n2);

    public static native void nativeButton(int n, boolean bl);

    public static native void nativeReleaseAll();

    public static native void nativeStart();
}
