package com.sytanex.nebulos.core.las;

public final class R {

    private R() {
    }
}
