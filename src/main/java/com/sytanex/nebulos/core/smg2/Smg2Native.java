/*
 * Declares JNI entry points for probing a disc image, importing it into a directory with progress
 * callbacks, and loading the native driver, each returning a String.
 */
package com.sytanex.nebulos.core.smg2;

public final class Smg2Native {

    public interface Progress {
        boolean onProgress(float progress, String message);
    }

    private Smg2Native() {
    }

    public static native String nativeImport(String isoPath, String destDir, Progress progress);

    public static native String nativeLoadDriver(String gameDir, String argvZero, String userDir, String cacheDir, String errLogFile);

    public static native String nativeProbe(String isoPath);
}
