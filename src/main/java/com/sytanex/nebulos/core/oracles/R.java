package com.sytanex.nebulos.core.oracles;

public final class R {
    private R() {}
}
