package com.sytanex.nebulos.core.zelda2;

/**
 * The native build method binds through JNI by this class and package name, so renaming either
 * breaks the binding.
 */
public final class Zelda2Builder {
    private Zelda2Builder() {}
    /* Build the game module from the ROM and the unpacked build files into outPath; libDir
       names the app's main native library. Returns a failure message, or null on success. */
    public static native String build(String rom, String cfg, String seeds, String runtime,
                                      String program, String workDir, String libDir,
                                      String outPath);
}
