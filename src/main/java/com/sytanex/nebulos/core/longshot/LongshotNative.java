package com.sytanex.nebulos.core.longshot;

// JNI entry point into the Longshot native library.
public final class LongshotNative {

    private LongshotNative() {
    }

    /**
     * Throws UnsatisfiedLinkError if the native library is not loaded.
     */
    public static native boolean prepare(String saveBase, String variant, String title, String contentDir, String nsHelperPath);
}
