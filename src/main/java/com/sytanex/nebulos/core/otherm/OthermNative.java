package com.sytanex.nebulos.core.otherm;

/** JNI entry points into the host. */
final class OthermNative {
    /**
     * Static holder for native calls; it is never instantiated.
     */
    private OthermNative() {}
    public static native void nativeHostPause(boolean paused);

    public static native boolean nativeState(int what, boolean v);
}
