package com.sytanex.nebulos.core.dread;

public final class R {
    private R() {
    }
}
