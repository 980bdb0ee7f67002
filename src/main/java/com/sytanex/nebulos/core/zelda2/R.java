package com.sytanex.nebulos.core.zelda2;

public final class R {
    private R() {}
}
