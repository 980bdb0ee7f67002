package com.sytanex.nebulos.core.zelda3;

/** Resource class of this module, which has no resources of its own. */
public final class R {
    private R() {}
}
