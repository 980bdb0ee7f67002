/*
 * JNI entry points into the native engine for input, pausing, start-up, data folder and save
 * states; an unlinked call throws UnsatisfiedLinkError.
 */
package com.sytanex.nebulos.core.smb1;

public final class Smb1Native {
    private Smb1Native() {
    }

    public static native void nativeAxis(int i, int i2);

    public static native void nativeButton(int i, boolean z);

    public static native void nativeReleaseAll();

    public static native void nativeSetFolder(String str);

    public static native void nativeSetPaused(boolean z);

    public static native void nativeStart();

    public static native boolean nativeState(String str, boolean z);
}
