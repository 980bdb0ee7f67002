// Stand-in for the Dolphin-based engine's user-folder set-up: the user folder is the app's
// external files folder (files/ when there is none), made on start.
package com.sytanex.nebulos.core.primehack.jni.utils;

import android.content.Context;

import java.io.File;

public final class DirectoryInitialization {
    private static volatile String sUserDirectory;

    private DirectoryInitialization() {}

    public static String getUserDirectoryPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    public static String getUserDirectory() {
        String dir = sUserDirectory;
        if (dir == null) throw new IllegalStateException("The user directory has not been initialized");
        return dir;
    }

    public static boolean shouldStart(Context context) {
        return sUserDirectory == null;
    }

    public static void start(Context context) {
        String dir = getUserDirectoryPath(context);
        new File(dir, "Config").mkdirs();
        sUserDirectory = dir;
    }
}
