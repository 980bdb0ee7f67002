// Stand-in for the recompiled ports' virtual pad: the natives are in the engine library stand-in
// (stubs/native/engine.c), which keeps the pad state.
package com.sytanex.recompsdl;

public final class RecompPad {
    private RecompPad() {}

    public static native void nativeStart();

    public static native void nativeButton(int button, boolean down);

    public static native void nativeAxis(int axis, int value);

    public static native void nativeReleaseAll();
}
