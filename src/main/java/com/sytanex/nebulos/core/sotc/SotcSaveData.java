package com.sytanex.nebulos.core.sotc;

import android.content.Context;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;

/**
 * SotC's on-disk saves directory; memory cards live in its "memcards" subdirectory.
 */
public final class SotcSaveData {
    public static final SotcSaveData INSTANCE = new SotcSaveData();

    private SotcSaveData() {}

    public static final String CORE_ID = "sotc";

    public final File memcardDir(Context context) {
        File d = new File(SaveRoot.coreDir(context, CORE_ID), "memcards");
        // The mkdirs result is ignored. An existing directory is fine, but if creation fails the
        // path is still returned.
        d.mkdirs();
        return d;
    }
}
