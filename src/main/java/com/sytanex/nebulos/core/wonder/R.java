package com.sytanex.nebulos.core.wonder;

public final class R {
    private R() {
    }
}
