package com.sytanex.nebulos.core.sotc;

public final class R {
    private R() {
    }
}
