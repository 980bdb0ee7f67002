package com.sytanex.nebulos.core.tphd;

/** Native input of the recompiled game: axes and buttons of the emulated Wii U pad. */
public final class TphdPad {

    /**
     * Holds only native entry points and is never instantiated.
     */
    private TphdPad() {}

    public static native void nativeAxis(int axis, int value);

    public static native void nativeButton(int button, boolean pressed);

    public static native void nativeReleaseAll();

    public static native void nativeStart();

}
