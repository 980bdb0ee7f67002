package com.sytanex.nebulos.core.wwhd;

public final class R {
    private R() {
    }
}
