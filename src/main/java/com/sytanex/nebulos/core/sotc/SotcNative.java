package com.sytanex.nebulos.core.sotc;

import android.view.Surface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Thin JNI bridge to the SotC native core. INSTANCE holds the listener; onEvent is the static
 * trampoline the native side calls.
 */
public final class SotcNative {
    public static final SotcNative INSTANCE = new SotcNative();

    private SotcNative() {}

    /** Receives events forwarded from native code (type, message). */
    private static volatile Function2<Integer, String, Unit> listener;

    /**
     * listener is static, so setting it through INSTANCE replaces it for every caller, and the
     * last set wins.
     */
    public final void setListener(Function2<Integer, String, Unit> value) { listener = value; }
    public final Function2<Integer, String, Unit> getListener() { return listener; }

    // Implemented in the native core.
    public static final native void nativeSurfaceCreated(Surface surface);
    public static final native void nativeSurfaceDestroyed();
    public static final native void nativeAxis(int axisId, float value);
    public static final native void nativeButton(int buttonId, boolean down);
    public static final native void nativeSetPaused(boolean paused);
    public static final native void nativeReleaseAll();
    public static final native void nativeDataReady(boolean ok);

    /**
     * Native code calls this static method without going through INSTANCE. The listener is read
     * once into a local, so a concurrent setListener(null) cannot clear it between the check and
     * the call. Events that arrive while no listener is set are dropped.
     */
    public static final void onEvent(int type, String msg) {
        Function2<Integer, String, Unit> l = listener;
        if (l != null) l.invoke(type, msg);
    }
}
