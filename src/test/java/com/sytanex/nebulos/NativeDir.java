package com.sytanex.nebulos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * Points the app's nativeLibraryDir at the native stand-ins the build makes (target/native, also
 * java.library.path), so code that runs or checks lib*.so files there finds them. Call it from a
 * test's @Before, before the activity under test is built.
 */
public final class NativeDir {
    public static final File DIR = new File(System.getProperty("java.library.path")).getAbsoluteFile();

    /** The engine threads earlier tests left behind: a test waits only for its own. */
    public static final java.util.Set<Thread> earlierThreads = new java.util.HashSet<>();

    private NativeDir() {}

    public static File install() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("SDLThread")) earlierThreads.add(t);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = DIR.getPath();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info != null && info.applicationInfo != null) info.applicationInfo.nativeLibraryDir = DIR.getPath();
        return DIR;
    }
}
