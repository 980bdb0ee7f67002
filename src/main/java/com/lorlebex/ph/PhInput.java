/*
 * Declares static native entry points through which Java code pushes controller input, save-state
 * requests, lid and microphone state, and video and overlay settings into native code. It also
 * reads back status such as state results, map offset, game frame rate and GPU or compute failure
 * flags. Public constants give the button bit masks and the three second-screen modes, and a
 * package-visible flag records fast-forward state. The class holds no other state and has no
 * instance methods.
 */
package com.lorlebex.ph;

import android.view.Surface;

/**
 * Touch-controller bindings to the running game (ph.so). This class is only
 * the JNI surface the virtual controller / second screen call into.
 */
public final class PhInput {
    /**
     * No instances are possible, so every member is reached statically.
     */
    private PhInput() { }

    // Button bits.
    public static final int A = 1 << 0, B = 1 << 1, SELECT = 1 << 2,
            START = 1 << 3, RIGHT = 1 << 4, LEFT = 1 << 5,
            UP = 1 << 6, DOWN = 1 << 7, R = 1 << 8, L = 1 << 9,
            X = 1 << 10, Y = 1 << 11;

    // What the second screen shows.
    public static final int SCREEN_TOUCH = 0, SCREEN_TOP = 1, SCREEN_BOTH = 2;

    // Whether unpaced (fast-forward) mode is currently on.
    static boolean unpacedOn;

    /**
     * The mask is an OR of the button bits declared above, so pressing A and START sends 1 | 8 =
     * 9, and sending 0 clears every button.
     */
    public static native void nativeSetButtons(int mask);
    public static native void nativeSetStick(float x, float y);
    public static native void nativeLoadState(int slot);
    public static native void nativeSaveState(int slot);
    public static native void nativeRequestResume();
    public static native int nativeStateResult();
    public static native void nativeClearStateResult();
    public static native boolean nativeResumeDone();
    public static native void nativeSetLid(boolean closed);
    public static native void nativeSetMic(boolean on);
    public static native void nativeSetMicSample(boolean use);
    public static native void nativeShowScreen(int screen);

    public static native void nativeSetVideo(boolean scaling, int cap);
    public static native int nativeMapOffset();
    public static native boolean nativeMapHidden();

    // Secondary-screen render surface + input bridges.
    public static native void nativeSetSecondWindow(Surface surface, int screen, int fps);
    /**
     * Forwards one text line from the second-screen side into native code.
     */
    public static native void nativeSecondLog(String line);
    public static native void nativeSecondTouch(float x, float y, boolean down);

    // Second screen (0=touch, 1=top, 2=both).
    public static native void nativeSetSecondShows(int mode);
    // FPS overlay toggle.
    public static native void nativeSetFps(boolean on);

    /**
     * Returns achievement data as a string built in native code, and nativeResetAchievements below
     * clears it on that side.
     */
    public static native String nativeAchievementsData();
    public static native void nativeSetHdText(boolean on);
    public static native void nativeSetTextures(int tex);
    public static native void nativeSetSmooth(boolean nearest);
    public static native void nativeSetStickMode(boolean relative);
    public static native void nativeSetStretch(boolean on);
    public static native void nativeSetMap(int loTex, int hiTex, int w, int h);
    public static native boolean nativeGpuFailed();
    public static native void nativeSetFpsCorner(int corner);
    public static native float nativeGameFps();
    public static native void nativeSetWide(int wide);
    public static native void nativeSetUnpaced(boolean on);   // fast-forward
    public static native void nativeSetMenuPause(boolean on); // pause while the menu is open
    public static native void nativeResetAchievements();
    public static native void nativeSetCompute(boolean on);
    public static native boolean nativeComputeFailed();
}
