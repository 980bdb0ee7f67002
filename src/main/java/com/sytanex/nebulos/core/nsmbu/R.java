package com.sytanex.nebulos.core.nsmbu;

public final class R {
    private R() {}
}
