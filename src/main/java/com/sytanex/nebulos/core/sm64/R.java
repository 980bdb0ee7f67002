package com.sytanex.nebulos.core.sm64;

public final class R {

    private R() {
    }
}
