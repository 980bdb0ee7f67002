package com.sytanex.nebulos.core.galaxy;

/**
 * Thin JNI facade over the emulated Wii pad.
 *
 * <p>Axis ids used by [GalaxySession]: 0 left-x, 1 left-y, 2 right-x, 3 right-y,
 * 4 L trigger. Values range over `[-32768..32767]`.
 */
public final class GalaxyPad {

    /**
     * Holds only static natives and is never instantiated.
     */
    private GalaxyPad() {
    }

    /**
     * Every native here throws UnsatisfiedLinkError if the native library is not loaded.
     */
    public static native void nativeStart();

    /** Press or release a pad button. */
    public static native void nativeButton(int code, boolean pressed);

    /** Set an axis value. */
    public static native void nativeAxis(int axis, int value);

    /** Release every button and axis. */
    public static native void nativeReleaseAll();
}
