package com.sytanex.nebulos.core.mzm;

public final class R {
    private R() {}
}
