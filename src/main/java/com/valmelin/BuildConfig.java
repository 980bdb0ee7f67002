package com.valmelin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.valmelin";
    // Pairs of game key and native library name, separated by semicolons.
    public static final String FROZEN_LIBS =
            "mp4=smo_main_shared_v31;"
            + "smo=smo_main_shared_v31;"
            + "sm3dw=smo_main_shared_v31;"
            + "sshd=smo_main_shared_v31;"
            + "wonder=smo_main_shared_v31;"
            + "dread=smo_main_shared_v31;"
            + "eow=smo_main_shared_v31;"
            + "las=smo_main_shared_v31";
}
