package com.sytanex.nebulos.core.twoship;

public final class R {
    private R() {}
}
