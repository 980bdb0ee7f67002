// Stand-in for the Dolphin-based engine's JNI class (library "primehack_main", whose stand-in is
// built from stubs/native/engine.c). The engine runs in plain Java here: a booted game is running
// with valid metadata, pause flags are kept, and save states are files at the given paths.
package com.sytanex.nebulos.core.primehack.jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class NativeLibrary {
    private static volatile String sGame;
    private static volatile boolean sRunning;
    private static volatile boolean sPaused;

    private NativeLibrary() {}

    /** Boots the first of the given games (called by EmulationActivity). */
    public static void Run(String[] paths) {
        sGame = paths != null && paths.length > 0 ? paths[0] : null;
        sRunning = sGame != null && new File(sGame).isFile();
        sPaused = false;
    }

    public static boolean IsRunning() {
        return sRunning;
    }

    public static boolean IsGameMetadataValid() {
        return sRunning;
    }

    public static void StopEmulation() {
        sRunning = false;
    }

    public static void PauseEmulation(boolean overrideAchievementRestrictions) {
        sPaused = true;
    }

    public static void UnPauseEmulation() {
        sPaused = false;
    }

    public static void SaveStateAs(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("state of " + sGame + "\n").getBytes());
        } catch (IOException ignored) {
        }
    }

    public static void LoadStateAs(String path) {
        if (new File(path).isFile()) sPaused = false;
    }

    public static void FlushShaderCaches(boolean full) {}

    public static int GetShaderCacheEntries() {
        return 0;
    }

    public static void ReloadConfig() {}
}
