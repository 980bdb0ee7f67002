package com.sytanex.nebulos.core.supermetroid;

/**
 * JNI bridge into the sm engine. [SupermetroidSession] reaches the
 * engine only through these methods; a call throws
 * [java.lang.UnsatisfiedLinkError] when the native library is not
 * loaded, which [SupermetroidSession] catches.
 */
public final class SmNative {
    /**
     * Holds only static native entry points, so it is never instantiated. Every call needs the
     * native library loaded first.
     */
    private SmNative() {}

    /** Start the engine. */
    public static native void nativeStart();

    /** Pause the running engine, or resume it. */
    public static native void nativeSetPaused(boolean paused);

    /** Press/release one button. `down` true presses, false releases. */
    public static native void nativeButton(int key, boolean down);

    /** Drive an analog axis. */
    public static native void nativeAxis(int axis, int value);

    /** Release every held button and centre every axis. */
    public static native void nativeReleaseAll();

    /** Save (`save` true) or load a state at `path`. Returns true on
     *  success. */
    public static native boolean nativeState(String path, boolean save);
}
