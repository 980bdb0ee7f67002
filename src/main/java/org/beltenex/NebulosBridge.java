/*
 * Exposes static native entry points whose bodies live in native code reached through JNI; the
 * private constructor blocks instances, so callers use the static methods directly.
 */
package org.beltenex;

public final class NebulosBridge {

    private NebulosBridge() {}

    public static native void configure(boolean allowReclaim);

    public static native void saveState();

    public static native void loadState();

    public static native void cancelState();

    public static native int stateResult();

    public static native void setMenuOpen(boolean open);

    public static native void quit();

}
