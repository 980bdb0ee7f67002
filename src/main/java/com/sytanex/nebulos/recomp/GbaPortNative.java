/*
 * Static native hooks that pause the port and save or load state files.
 */
package com.sytanex.nebulos.recomp;

public final class GbaPortNative {

    private GbaPortNative() { }

    public static native void nativeSetPaused(boolean paused);

    public static native boolean nativeState(String path, boolean write);
}
