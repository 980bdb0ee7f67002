package com.sytanex.nebulos.core.otherm;

/** JNI surface of libotm_disc.so, which unpacks disc images. libnod.so is
 *  loaded first, ahead of otm_disc. */
final class OthermDisc {
    static { System.loadLibrary("nod"); System.loadLibrary("otm_disc"); }
    /**
     * Static holder only; the initializer loads both libraries before the first native call.
     */
    private OthermDisc() {}

    /** Unpack the disc image behind {@code fd} into {@code outDir}.
     *  Returns null on success, else an error message. Blocking. */
    public static native String nativeExtract(int fd, String outDir);

    /** 0..1 while extracting, negative otherwise. */
    public static native float nativeExtractProgress();
}
