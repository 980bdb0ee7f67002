package com.sytanex.nebulos.core.ph;

public final class R {
    private R() {}
}
