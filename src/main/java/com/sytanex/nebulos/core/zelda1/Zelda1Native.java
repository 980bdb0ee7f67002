/*
 * Declares the JNI entry points of the zelda1 native library; calling one before that library is
 * loaded throws UnsatisfiedLinkError, which Zelda1Session catches.
 */
package com.sytanex.nebulos.core.zelda1;

public final class Zelda1Native {

    public static native void nativeAxis(int axis, int value);

    public static native void nativeButton(int button, boolean pressed);

    public static native void nativeReleaseAll();

    public static native void nativeSetFolder(String path);

    public static native void nativeSetPaused(boolean paused);

    public static native void nativeStart();

    /**
     * Returns whether the save or load at the given path succeeded; Zelda1Session.state passes
     * this result straight back.
     */
    public static native boolean nativeState(String path, boolean save);

    private Zelda1Native() {
    }
}
