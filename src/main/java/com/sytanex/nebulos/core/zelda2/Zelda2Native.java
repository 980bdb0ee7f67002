package com.sytanex.nebulos.core.zelda2;

/**
 * JNI entry points: the package, method names and signatures must match the native side.
 */
public final class Zelda2Native {
    /**
     * Holds only static natives; the private constructor keeps the class from being instantiated.
     */
    private Zelda2Native() {}
    public static native void nativeStart();
    public static native void nativeSetFolder(String folder);
    public static native void nativeButton(int n64, boolean down);
    public static native void nativeAxis(int x, int y);

    public static native void nativeSetPaused(boolean paused);

    public static native void nativePad2(int rdHeld);

    public static native void nativeReleaseAll();

    public static native boolean nativeState(String key, boolean fallback);
}
