/*
 * Static native entry points of the Zelda 3 port; the private constructor blocks instances. Calls
 * throw UnsatisfiedLinkError unless the native library is loaded first.
 */
package com.sytanex.nebulos.core.zelda3;

/** JNI surface of the Zelda 3 port. */
public final class Zelda3Native {
    private Zelda3Native() {}

    public static native boolean nativeState(String path, boolean wantZelda3);

    public static native void nativeStart();

    public static native void nativeButton(int button, boolean down);

    public static native void nativeAxis(int axis, int value);

    public static native void nativeReleaseAll();

    public static native void nativeSetPaused(boolean paused);
}
