package com.sytanex.nebulos.core.ico;

public final class R {
    private R() {
    }
}
