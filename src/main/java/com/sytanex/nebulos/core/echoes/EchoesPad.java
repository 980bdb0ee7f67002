package com.sytanex.nebulos.core.echoes;

/**
 * Native pad input for the Echoes engine. Callers catch the UnsatisfiedLinkError thrown when the
 * native library is not loaded.
 */
public final class EchoesPad {
    /**
     * Not instantiable. Each static native method throws UnsatisfiedLinkError until the native
     * library is loaded.
     */
    private EchoesPad() {}
    public static native void nativeStart();
    /** A button code and whether it is pressed. */
    public static native void nativeButton(int libretroButton, boolean pressed);
    /** A stick or trigger axis with a value in -32768..32767. The axis is
     * 0 LX, 1 LY, 2 RX, 3 RY, 4 LT, 5 RT. */
    public static native void nativeAxis(int axis, int value);
    /** Releases all input; called on pause and close. */
    public static native void nativeReleaseAll();
}
