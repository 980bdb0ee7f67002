/*
 * Declares static native methods whose work is done in native code, plus fixed int values for
 * passing to them. Only statics are declared, and there are no instances.
 */
package com.sytaza.st;

import android.view.Surface;

/** Native input, display and state controls. */
public final class StInput {
    // Button bits, and the SCREEN_* screen ids.
    public static final int A = 1;
    /**
     * The twelve button values are distinct powers of two from 1 to 2048, so any set fits in the
     * low 12 bits of one int. For example, A | START = 1 | 8 = 9.
     */
    public static final int B = 2;
    public static final int DOWN = 128;
    public static final int L = 512;
    public static final int LEFT = 32;
    public static final int R = 256;
    public static final int RIGHT = 16;
    /**
     * Screen ids are consecutive, not bits, so OR-ing them gives no new id: SCREEN_TOP |
     * SCREEN_BOTH = 3 matches none.
     */
    public static final int SCREEN_BOTH = 2;
    public static final int SCREEN_TOP = 1;
    public static final int SCREEN_TOUCH = 0;
    public static final int SELECT = 4;
    public static final int START = 8;
    public static final int UP = 64;
    public static final int X = 1024;
    public static final int Y = 2048;

    /**
     * Private and empty, so no instance can be made from outside.
     */
    private StInput() {}

    public static native void nativeSetStick(float sx, float sy);

    public static native void nativeSetMenuPause(boolean paused);
    public static native void nativeSetSecondWindow(Surface surface, int width, int height);
    public static native void nativeSetCompute(boolean gpu);
    /**
     * Takes one int, matching the SCREEN_* values above.
     */
    public static native void nativeShowScreen(int screen);

    public static native void nativeSetVideo(boolean on, int staged);

    public static native void nativeSetStretch(boolean stock);

    public static native void nativeSetMic(boolean on);
    public static native void nativeSetMicSample(boolean white);
    public static native void nativeSetStickMode(boolean smo);
    public static native void nativeSetSmooth(boolean on);

    public static native void nativeSetWide(int level);
    public static native void nativeSetUnpaced(boolean on);
    public static native void nativeSetFps(boolean lowerScreen);
    public static native void nativeSetFpsCorner(int corner);
    public static native int nativeMapOffset();
    public static native boolean nativeComputeFailed();
    public static native void nativeSetMap(int stride, int gfx, int gfy, int frame);
    public static native float nativeGameFps();
    /**
     * One int carries a whole set of pressed buttons built from the bit values above.
     */
    public static native void nativeSetButtons(int mask);
    public static native void nativeSetLid(boolean open);

    public static native void nativeSetHdText(boolean on);

    public static native boolean nativeGpuFailed();

    public static native void nativeRequestResume();
    public static native boolean nativeResumeDone();

    public static native void nativeSecondTouch(float x, float y, boolean pressed);
    public static native void nativeSecondLog(String line);
    public static native void nativeSetSecondShows(int first);

    public static native void nativeSetTextures(int staged);
    public static native boolean nativeMapHidden();

    public static native void nativeClearStateResult();
    public static native int nativeStateResult();
    public static native void nativeSaveState(int slot);
    public static native void nativeLoadState(int slot);
}
