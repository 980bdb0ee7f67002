package com.sytanex.nebulos.core.tmc;

/** Entry point of the native builder; the work is done in native code. */
public final class TmcBuilder {

    private TmcBuilder() {}

    /**
     * Declared only; calling it before the native library is loaded throws UnsatisfiedLinkError.
     */
    public static native String build(
            String out,
            String titleId,
            String crc32hex,
            String titleFolder,
            String localName,
            String versionName,
            String zeroName
    );
}
