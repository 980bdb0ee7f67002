/*
 * Declares the native calls the session uses to run, pause and quit the game, feed input, and load
 * or save states.
 */
package com.sytanex.nebulos.core.tmc;

/** JNI entry points into the native game. */
public final class TmcNative {

    private TmcNative() {}

    public static native void nativeStart();
    public static native void nativeQuit();
    public static native void nativeSetPaused(boolean on);
    public static native void nativeSetView(boolean fourThree);
    public static native void nativeAxis(int axis, int value);
    public static native void nativeButton(int code, boolean down);
    public static native void nativeReleaseAll();
    /**
     * save true writes a state to path and false reads one; the boolean is the native side's
     * success.
     */
    public static native boolean nativeState(String path, boolean save);
}
