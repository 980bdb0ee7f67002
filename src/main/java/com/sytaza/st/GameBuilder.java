package com.sytaza.st;

/** Native entry points of the game build. */
public final class GameBuilder {
    /**
     * No instances; the class only holds static native methods.
     */
    private GameBuilder() {}

    /** Runs the native build. */
    public static native String build(String pathTree, String filesPath, String gameId, String outDir,
                                      String system, boolean compress);

    /** Progress of the running build. */
    public static native int progress();

}
