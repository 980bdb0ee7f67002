package com.lorlebex.ph;

/**
 * Builds the per-game configuration and loads the game in native code.
 * The caller polls {@link #progress()} after starting a build.
 */
public final class GameBuilder {
    /**
     * Only static native entry points live here, so no instance is ever made; after build()
     * starts, progress() is read by polling.
     */
    private GameBuilder() { }

    /**
     * Start the build. {@code biosExt9}/{@code biosArm7}/{@code firmware}
     * and the ROM/save arguments are passed through to native code as given.
     */
    public static native String build(String biosExt9, String biosArm7,
            String firmware, String romUri, String saveUri,
            boolean suActive);

    /** Current build progress as reported by native code. */
    public static native int progress();
}
