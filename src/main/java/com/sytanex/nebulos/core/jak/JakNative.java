package com.sytanex.nebulos.core.jak;

/**
 * The JNI entry points of the native bridge.
 */
public final class JakNative {
    private JakNative() {}

    /**
     * Each method throws UnsatisfiedLinkError while the native library is not loaded, and
     * JakSession absorbs that.
     */
    public static native void nativeButton(int id, boolean pressed);
    public static native void nativeAxis(int id, int value);
    public static native void nativeReleaseAll();
    public static native void nativeSetPaused(boolean paused);
}
