package com.sytanex.nebulos.core.sm64;

/**
 * JNI bridge to the native Ghostship core. Pad input is forwarded as SDL game controller buttons and
 * axes.
 */
public final class Sm64Pad {

    /**
     * No instances: every entry point is a static native. Calls made before the native library is
     * bound throw UnsatisfiedLinkError, which Sm64Session catches and ignores.
     */
    private Sm64Pad() {
    }

    /** Starts the native game. */
    public static native void nativeStart();

    /** Presses/releases a raw SDL game controller button. */
    public static native void nativeButton(int button, boolean down);

    /** Delivers an SDL game controller axis value (axis id, -32768..32767). */
    public static native void nativeAxis(int axis, int value);

    /** Releases every held button/axis. */
    public static native void nativeReleaseAll();
}
