package com.sytanex.nebulos.core.mpr;

public final class R {
    private R() {}
}
